package com.melvarel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * Persists strings in the "MelvarelSDK" shared preferences, and whole objects in app-private
 * files through Java serialization.
 */
class StorageManager {

    static ObjectOutput getObjectOutput(FileOutputStream fileOutputStream) throws Exception {
        return new ObjectOutputStream(fileOutputStream);
    }

    static ObjectInput getObjectInput(FileInputStream fileInputStream) throws Exception {
        return new ObjectInputStream(fileInputStream);
    }

    FileWriter getFileWriter(){
        return new FileWriter();
    }

    FileReader getFileReader(){
        return new FileReader();
    }

    SharedPreferences getSharedPreferences(Context context){
        return context.getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE);
    }

    /*
        Write the value for the key with a SharedPreferences
     */
    void write(Context c, String key, String value) {
        SharedPreferences settings = getSharedPreferences(c);

        SMLog.d("SM_SDK", "Saving " + key + ": " + value);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // apply updates memory at once and writes to disk in the background, so reads see the new
        // value immediately but a process crash can lose it.
        editor.apply();
    }

    /*
        Read the value for the key with the SharedPreferences
     */
    String read(Context c, String key) {
        SharedPreferences settings = getSharedPreferences(c);

        // A missing key reads as an empty string, never null.
        return settings.getString(key, "");
    }

    /*
        Write an object in a private android file in an async way.
     */
    void writeInPrivateFile(Context context, String fileName, Object data) {
        // Returns before the file is written, so a read started right after may still see the old
        // content. Write errors are only logged.
        getFileWriter().execute(context, fileName, data);
    }

    /*
        Read an object from a private android file in an async way.
     */
    void asyncReadFromPrivateFile(Context context, String fileName, GlobalCallback callback) {
        getFileReader().execute(context, fileName, callback);
    }

    /*
        Read an object from a private android file in a sync way.
     */
    Object readFromPrivateFile(Context context, String fileName) throws Exception {
        return executeRead(context, fileName);
    }

    /*
        Execute the read by reading an object in a file
     */
    static Object executeRead(Context context, String fileName) throws Exception {

        // A missing file yields null rather than an exception. Read and deserialization failures
        // propagate to the caller.
        File f = context.getFileStreamPath(fileName);
        Object obj = null;

        if (f != null && f.exists()) {

            // Creation of the input stream and of the object input, both closed also when the
            // read throws
            try (FileInputStream fis = context.openFileInput(fileName);
                 ObjectInput oin = StorageManager.getObjectInput(fis)) {

                // Get the object. It is returned as an object, we must then cast it.
                obj = oin.readObject();
            }
        }

        return obj;
    }

    static class FileWriter extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {

            // The parameters are positional: context, file name, then data. The data must be
            // Serializable, otherwise writeObject throws and the error is only logged.
            Context context = (Context) params[0];
            String fileName = (String) params[1];
            Object data = params[2];

            // MODE_PRIVATE replaces any existing file of that name with the new content.
            // Creation of the output stream and of the object output, both closed also when the
            // write throws
            try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                 ObjectOutput oos = StorageManager.getObjectOutput(fos)) {

                // We write the object in the stream
                oos.writeObject(data);

            } catch (Exception e) {
                SMLog.e("SM_SDK", "Error while writing to file '" + fileName + "'", e);
            }

            return null;
        }

    }

    static class FileReader extends AsyncTask<Object, Void, Object> {

        GlobalCallback callback = null;

        @Override
        protected Object doInBackground(Object... params) {

            Context c = (Context) params[0];
            String fileName = (String) params[1];
            // The callback is kept in a field so that onPostExecute, which runs on the main
            // thread, can pass it the result. After a read failure it receives null.
            callback = (GlobalCallback) params[2];

            Object obj = null;

            try {
                obj = StorageManager.executeRead(c, fileName);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "Error while reading from file '" + fileName + "'", e);
            }

            return obj;
        }

        @Override
        protected void onPostExecute(Object obj) {
            if (callback != null) {
                callback.onAfterProcess(obj);
            }
        }

    }

}
