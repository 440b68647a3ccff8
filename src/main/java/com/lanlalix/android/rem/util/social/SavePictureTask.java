/*
 * Resolves an avatar file path in the background: a non-empty local path is returned unchanged,
 * otherwise a non-empty provider avatar address is downloaded and saved under the name "avatar".
 */
package com.lanlalix.android.rem.util.social;

import android.os.AsyncTask;

import com.lanlalix.android.rem.util.FileUtils;

import java.io.File;

public class SavePictureTask extends AsyncTask<Void, Void, String> {

    private String mAvatarPath;
    private String mProviderUserAvatar;

    /**
     * Used when only a local path exists; with a null or empty path this constructor leads to a
     * null result.
     */
    public SavePictureTask(String avatarPath) {
        mAvatarPath = avatarPath;
    }

    public SavePictureTask(String avatarPath, String providerUserAvatar) {
        mAvatarPath = avatarPath;
        mProviderUserAvatar = providerUserAvatar;
    }

    @Override
    protected String doInBackground(Void... args) {
        if(mAvatarPath != null && !mAvatarPath.isEmpty()) {
            return mAvatarPath;
        }else {
            if(mProviderUserAvatar != null && !mProviderUserAvatar.isEmpty()) {
                File temp = FileUtils.saveFile("avatar", FileUtils.downloadFile(mProviderUserAvatar));

                // A null file from saving leads to the null result below, the same as having no
                // avatar at all.
                if (temp != null) {
                    return temp.getAbsolutePath();
                }
            }
        }

        return null;
    }
}
