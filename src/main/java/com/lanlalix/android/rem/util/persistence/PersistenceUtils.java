/*
 * Keeps the current User, REM, Practice and Message as Java-serialized objects in app-private
 * files, one file per type, behind one shared instance. Each getter returns the in-memory copy if
 * one is set; otherwise it reads the file, caches what it read and returns it, or returns null
 * when reading fails. Each save writes the object with MODE_PRIVATE, which replaces the file, and
 * also sets the cache. Logout ends the Facebook session, then drops the user, practice and message
 * both from memory and from disk, leaving the REM file in place.
 */
package com.lanlalix.android.rem.util.persistence;

import android.app.Activity;
import android.content.Context;

import com.lanlalix.android.rem.api.model.Message;
import com.lanlalix.android.rem.api.model.Practice;
import com.lanlalix.android.rem.api.model.REM;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.util.social.facebook.FacebookUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Calendar;

public class PersistenceUtils {

    /**
     * Created on the first getInstance call and reused afterwards, so the cached fields below live
     * as long as this instance does.
     */
    private static PersistenceUtils mInstance;

    public static PersistenceUtils getInstance() {
        if(mInstance == null) {
            mInstance = new PersistenceUtils();
        }
        return mInstance;
    }

    private PersistenceUtils() {

    }

    /*
    ************ USER ***************
    * */

    private static final String USER_FILENAME = "user_file";
    /**
     * Cache for the user file; null means "not loaded yet", so a missing file is retried from disk
     * on every call.
     */
    private User mUser;

    /**
     * On a fresh install the open throws FileNotFoundException, reader stays null, the finally
     * block skips close, and the method returns null without caching anything.
     */
    public User getUser(Context ctx) {
        if(this.mUser != null)
            return this.mUser;

        else {
            ObjectInputStream reader = null;
            try {
                // openFileInput reads from the app's private files directory under USER_FILENAME,
                // the same name saveUser writes and appLogout deletes.
                reader = new ObjectInputStream(ctx.openFileInput(USER_FILENAME));
                this.mUser = (User) reader.readObject();

                return mUser;
            } catch (FileNotFoundException ex) {
            } catch (StreamCorruptedException ex) {
            } catch (IOException ex) {
            } catch (ClassNotFoundException ex) {
            } catch (NullPointerException ne) {

            } finally {
                // Runs on success and on failure, so the stream is closed whether readObject
                // returned or threw.
                try {
                    if (reader != null)
                        reader.close();

                } catch (IOException ex) {/*FAIL*/}
            }
            // Reached only after one of the caught exceptions. A corrupt file, an incompatible
            // class or a missing file all give the same null result.
            return null;
        }
    }

    /**
     * True when a User is cached or can be deserialized from the user file, which also loads it
     * into the cache as a side effect.
     */
    public boolean isUserLoggedIn(Context ctx) {
        return this.getUser(ctx)!=null;
    }

    public void saveUser(Activity act, User user) {
        ObjectOutputStream writer = null;
        try {
            // MODE_PRIVATE overwrites any earlier user file rather than appending to it.
            writer = new ObjectOutputStream(act.openFileOutput(USER_FILENAME,
                    Context.MODE_PRIVATE));

            writer.writeObject(user);
            // The cache is updated only if writeObject did not throw, so memory and disk agree
            // after a failed write.
            this.mUser = user;

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException ex) {
            }
        }
    }

    /*
    ************ REM ***************
    * */

    private static final String REM_FILENAME = "REM";
    private REM mREM;

    /**
     * Same load-and-cache pattern as getUser, reading REM_FILENAME.
     */
    public REM getREM(Context ctx) {
        if(this.mREM != null)
            return this.mREM;

        else {
            ObjectInputStream reader = null;
            try {
                reader = new ObjectInputStream(ctx.openFileInput(REM_FILENAME));
                this.mREM = (REM) reader.readObject();

                return mREM;
            } catch (FileNotFoundException ex) {
            } catch (StreamCorruptedException ex) {
            } catch (IOException ex) {
            } catch (ClassNotFoundException ex) {
            } catch (NullPointerException ne) {

            } finally {
                try {
                    if (reader != null)
                        reader.close();

                } catch (IOException ex) {/*FAIL*/}
            }
            return null;
        }
    }

    /**
     * Takes an Activity only to reach openFileOutput; the file lands in the same directory that
     * getREM reads.
     */
    public void saveREM(Activity act, REM rem) {

        ObjectOutputStream writer = null;
        try {
            writer = new ObjectOutputStream(act.openFileOutput(REM_FILENAME,
                    Context.MODE_PRIVATE));

            writer.writeObject(rem);
            // Closing here flushes the object to the file before the cache is set; the finally
            // block closes the stream again.
            writer.close();
            this.mREM = rem;

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException ex) {
            }
        }
    }


    /*
    ************ PRACTICE ***************
    * */

    private static final String PRACTICE_FILENAME = "practice";
    private Practice mPractice;

    /**
     * Same load-and-cache pattern as getUser, reading PRACTICE_FILENAME. After removePractice it
     * returns null until savePractice runs again.
     */
    public Practice getPractice(Context ctx) {
        if(this.mPractice != null)
            return this.mPractice;

        else {
            ObjectInputStream reader = null;
            try {
                reader = new ObjectInputStream(ctx.openFileInput(PRACTICE_FILENAME));
                this.mPractice = (Practice) reader.readObject();

                return mPractice;
            } catch (FileNotFoundException ex) {
            } catch (StreamCorruptedException ex) {
            } catch (IOException ex) {
            } catch (ClassNotFoundException ex) {
            } catch (NullPointerException ne) {

            } finally {
                try {
                    if (reader != null)
                        reader.close();

                } catch (IOException ex) {/*FAIL*/}
            }
            return null;
        }
    }

    /**
     * The cache is set only after writeObject and close both complete without an exception.
     */
    public void savePractice(Context ctx, Practice practice) {
        ObjectOutputStream writer = null;
        try {
            writer = new ObjectOutputStream(ctx.openFileOutput(PRACTICE_FILENAME,
                    Context.MODE_PRIVATE));

            writer.writeObject(practice);
            writer.close();
            this.mPractice = practice;

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * The cache is cleared first, so later getPractice calls go to disk and find no file.
     */
    public void removePractice(Context ctx) {
        this.mPractice= null;
        File toDelete = new File(ctx.getFilesDir(), PRACTICE_FILENAME);
        // The boolean result is ignored, so calling this when no practice file exists does nothing
        // and raises no error.
        toDelete.delete();
    }

    /*
    ************ MESSAGE ***************
    * */

    private static final String MESSAGE_FILENAME = "message";
    private Message mMessage;

    /**
     * Same load-and-cache pattern as getUser, reading MESSAGE_FILENAME.
     */
    public Message getMessage(Context ctx) {
        if(this.mMessage != null)
            return this.mMessage;

        else {
            ObjectInputStream reader = null;
            try {
                reader = new ObjectInputStream(ctx.openFileInput(MESSAGE_FILENAME));
                this.mMessage = (Message) reader.readObject();

                return mMessage;
            } catch (FileNotFoundException ex) {
            } catch (StreamCorruptedException ex) {
            } catch (IOException ex) {
            } catch (ClassNotFoundException ex) {
            } catch (NullPointerException ne) {

            } finally {
                try {
                    if (reader != null)
                        reader.close();

                } catch (IOException ex) {/*FAIL*/}
            }
            return null;
        }
    }

    /**
     * Takes plain text and wraps it in a Message stamped with the current time.
     */
    public void saveMessage(Context ctx, String message) {
        ObjectOutputStream writer = null;
        try {
            writer = new ObjectOutputStream(ctx.openFileOutput(MESSAGE_FILENAME,
                    Context.MODE_PRIVATE));

            // The Message is assigned to the cache before it is written, so it stays cached even
            // if writeObject or close then throws.
            this.mMessage = new Message(Calendar.getInstance(), message);
            writer.writeObject(mMessage);
            writer.close();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Loads and caches the message as a side effect, like isUserLoggedIn.
     */
    public boolean existMessage(Context ctx) {
        return getMessage(ctx)!=null;
    }

    /**
     * Cache first, then the file, so existMessage returns false afterwards.
     */
    public void removeMessage(Context ctx) {
        this.mMessage= null;
        File toDelete = new File(ctx.getFilesDir(), MESSAGE_FILENAME);
        toDelete.delete();
    }

    /*
    * ************ STUFF ***************
    * */

    public void logout(Context ctx) {
        // The Facebook session is ended before local data is cleared.
        FacebookUtils.logout();
        this.appLogout(ctx);
    }

    private void checkREM() {
    }

    /**
     * Deletes the user file directly through getFilesDir, the directory where openFileOutput
     * creates it.
     */
    private void appLogout(Context ctx) {
        this.mUser = null;
        File toDelete = new File(ctx.getFilesDir(), USER_FILENAME);
        toDelete.delete();
        this.mPractice = null;
        // removePractice and removeMessage clear their fields themselves, so the assignments just
        // before each call only repeat what those methods do.
        this.removePractice(ctx);
        this.mMessage = null;
        this.removeMessage(ctx);
    }

}
