/*
 * Base dialog fragment that loads in-app content for one category, content type and item count,
 * and shows it either embedded in a screen or as a full-screen dialog. initialiseFragment stores
 * these parameters both in the fragment arguments and in fields. onCreateView reads them back and
 * asks the subclass for its layout through getInitialisedView. When
 * SMManager.loadCacheAsynchronously is set, the content arrives later through a callback and the
 * subclass redraws it in executeRefresh. The show overloads switch to full-screen style and
 * display the dialog only once content exists, and sendOpenEvent reports the first viewing of each
 * item.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Hashtable;

abstract class SMInAppContentFragment extends DialogFragment {

	/**
	 * Argument keys written by initialiseFragment and read back in onCreateView, so the parameters
	 * survive the fragment being re-created.
	 */
	static final String CONTENT_TYPE = "ContentType";
	static final String CONTENT_CATEGORY = "ContentCategory";
	static final String CONTENT_COUNT = "ContentCount";

	/**
	 * Saved-state keys; the content list is saved under CONTENT only in synchronous mode.
	 */
	final String CONTENT = "Content";
	final String IS_FULL_SCREEN = "IsFullScreen";
	/**
	 * Set to true only by the show overloads, so only dialogs get the close button.
	 */
	boolean fullScreen = false;

	int count = 1;
	String category = null;
	SMContentType type = null;
	/**
	 * Stays null until it is loaded; hasContent treats null and an empty list alike.
	 */
	ArrayList<SMInAppContent> contents = null;
	private WebServiceManager webServiceManager;

	InAppContentManager getInAppContentManager() {
		return new InAppContentManager();
	}

	ButtonFactory getButtonFactory() {
		return new ButtonFactory();
	}

	/**
	 * Created lazily and then reused for every event, unlike the other getters, which return a new
	 * instance on each call.
	 */
	WebServiceManager getWebServiceManager() {
		if (webServiceManager == null) {
			webServiceManager = new WebServiceManager();
		}
		return webServiceManager;
	}

	SMEventPushOpened getEventPushOpened(String id, Hashtable<String, String> data, SMInAppContent.DisplayMode displayMode) {
		return new SMEventPushOpened(id, data, displayMode);
	}

	/**
	 * In asynchronous mode the list starts empty, so hasContent is false until onViewCreated or
	 * show loads it through a callback.
	 */
	static void initialiseFragment(SMInAppContentFragment fragment, SMContentType type, String category, int count) {
		Bundle bundle = new Bundle();
		bundle.putInt(SMInAppContentFragment.CONTENT_TYPE, type.getValue());
		bundle.putString(SMInAppContentFragment.CONTENT_CATEGORY, category);
		bundle.putInt(SMInAppContentFragment.CONTENT_COUNT, count);
		fragment.setArguments(bundle);

		fragment.count = count;
		fragment.category = category;
		fragment.type = type;

		if (SMManager.loadCacheAsynchronously) {
			fragment.contents = new ArrayList<>();
		} else {
			// In synchronous mode the cache is read right away, so show can decide at once whether
			// there is anything to display.
			fragment.contents = fragment.getInAppContentManager().getUsableContent(category, type, count);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();

		if (bundle != null) {
			SMContentType type = SMContentType.fromInteger(bundle.getInt(SMInAppContentFragment.CONTENT_TYPE));
			String category = bundle.getString(SMInAppContentFragment.CONTENT_CATEGORY);
			int count = bundle.getInt(SMInAppContentFragment.CONTENT_COUNT);

			this.type = type;
			this.count = count;
			this.category = category;
		}

		if (savedInstanceState != null) {
			fullScreen = savedInstanceState.getBoolean(IS_FULL_SCREEN);

			// Only synchronous mode serialized the list; asynchronous mode starts empty and
			// reloads it in onViewCreated.
			if (!SMManager.loadCacheAsynchronously) {
				this.contents = (ArrayList<SMInAppContent>) savedInstanceState.getSerializable(CONTENT);
			} else {
				this.contents = new ArrayList<>();
			}

		}

		View view = null;

		// Without a type no view is built and null is returned, so the fragment displays nothing.
		if (this.type != null) {
			try {
				view = this.getInitialisedView(inflater, container);

				if (fullScreen) {
					ImageButton closeButton = view.findViewById(R.id.sm_close_button);
					closeButton.setVisibility(View.VISIBLE);

					closeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							SMInAppContentFragment.this.dismiss();
						}
					});
				}
			} catch (Exception e) {
				// Any layout failure is logged and the method returns null instead of throwing.
				SMLog.e("SM_SDK", "An error occurred while creating the layout of the In App Content fragment", e);
			}
		} else {
			SMLog.d("SM_SDK", String.format("No content for the category \"%s\"", this.category));
		}

		return view;
	}

	abstract View getInitialisedView(LayoutInflater inflater, final ViewGroup container);

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		// The fetch starts only when nothing is loaded yet; the callback redraws into the view
		// passed here.
		if (!this.hasContent() && SMManager.loadCacheAsynchronously) {
			this.getInAppContentManager().getUsableContent(getContext(), this.category, this.type, this.count, new GlobalCallback() {
				@Override
				public void onAfterProcess(Object result) {
					SMInAppContentFragment.this.contents = (ArrayList<SMInAppContent>) result;
					SMInAppContentFragment.this.executeRefresh(view);
				}
			});
		}
	}

	abstract void executeRefresh(View view);

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(IS_FULL_SCREEN, fullScreen);

		if (!SMManager.loadCacheAsynchronously) {
			outState.putSerializable(CONTENT, this.contents);
		}

		this.superOnSaveInstanceState(outState);
	}

	void superOnSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void show(final FragmentManager manager, final String tag) {
		// The style has to be set before super.show creates the dialog.
		fullScreen = true;
		this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SMFullScreenDialog);

		// In asynchronous mode the dialog is shown from the callback, and only if the loaded list
		// is non-empty; otherwise a debug line is the only trace.
		if (SMManager.loadCacheAsynchronously) {
			this.getInAppContentManager().getUsableContent(SMManager.getInstance().application, this.category, this.type, this.count, new GlobalCallback() {
				@Override
				public void onAfterProcess(Object result) {
					SMInAppContentFragment.this.contents = (ArrayList<SMInAppContent>) result;

					if (SMInAppContentFragment.this.hasContent()) {
						SMInAppContentFragment.this.superShow(manager, tag);
					} else {
						SMLog.d("SM_SDK", String.format("No content for the category \"%s\"", SMInAppContentFragment.this.category));
					}
				}
			});
		} else if (this.hasContent()) {
			this.superShow(manager, tag);
		} else {
			SMLog.d("SM_SDK", String.format("No content for the category \"%s\"", this.category));
		}
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		// This overload loads the list synchronously in both modes and returns -1 when there is no
		// content to show.
		if (SMManager.loadCacheAsynchronously) {
			this.contents = this.getInAppContentManager().getUsableContent(this.category, this.type, this.count);
		}

		int id = -1;

		if (this.hasContent()) {
			fullScreen = true;
			this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SMFullScreenDialog);
			id = this.superShow(transaction, tag);
		} else {
			SMLog.d("SM_SDK", String.format("No content for the category \"%s\"", this.category));
		}

		return id;
	}

	void superShow(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}

	int superShow(FragmentTransaction transaction, String tag) {
		return super.show(transaction, tag);
	}

	public boolean hasContent() {
		return this.contents != null && this.contents.size() > 0;
	}

	public String getContentCategory() {
		return this.category;
	}

	public SMContentType getContentType() {
		return this.type;
	}

	/**
	 * Counts the items actually loaded, which can be fewer than the requested count; returns 0 if
	 * nothing was ever loaded.
	 */
	public int getContentCount() {
		if (this.contents == null) {
			return 0;
		} else {
			return this.contents.size();
		}
	}

	public void refresh() {
		try {
			this.getInAppContentManager().getUsableContent(getContext(), this.category, this.type, this.count, new GlobalCallback() {
				@Override
				public void onAfterProcess(Object result) {
					ArrayList<SMInAppContent> newContents = (ArrayList<SMInAppContent>) result;

					// ArrayList.equals compares the elements in order, so an identical reload
					// causes no redraw; a redraw also needs the fragment to be visible, to have
					// content and to have a view.
					if (newContents != null && !newContents.equals(SMInAppContentFragment.this.contents)) {
						SMInAppContentFragment.this.contents = newContents;

						if (SMInAppContentFragment.this.isVisible() && SMInAppContentFragment.this.hasContent()) {
							View view = SMInAppContentFragment.this.getView();
							if(view != null) {
								SMInAppContentFragment.this.executeRefresh(view);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while refreshing the In App Content", e);
		}
	}

	void sendOpenEvent(SMInAppContent content) {
		// The seen flag means each item's open event is sent and marked only once.
		if (!content.seen) {
			SMEventPushOpened event = this.getEventPushOpened(content.id, content.data, content.displayMode);
			Context context = this.getContext();
			this.getWebServiceManager().sendEvent(context, event);
			this.getInAppContentManager().markAsSeen(context, content);
		}
	}
}
