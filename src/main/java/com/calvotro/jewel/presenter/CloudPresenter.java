package com.calvotro.jewel.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.calvotro.clover_cloud.models.message.CSMessageUserSignOut;
import com.calvotro.clover_cloud.presenter.CSCloudPresenter;
import com.calvotro.clover_cloud.ui.adapter.CSSettingListAdapter;
import com.calvotro.jewel.config.CommonFieldBase;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.net.CloudNetController;
import com.calvotro.jewel.ui.activity.SignUpActivity;
import com.calvotro.jewel.ui.application.AppApplication;
import com.calvotro.jewel.ui.utils.ThreadpoolHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's side of the cloud account: sign-in state, sign-out, profile images, inbox and
 * favourites. The stored user and token live in CSCloudPresenter; the requests go through
 * CloudNetController, whose answers come back as EventBus messages.
 */
public class CloudPresenter
{
    public interface OnLogOutListener
    {
        void onLogOut();
    }

    // A picked image is scaled down until its longer side is at most this many pixels
    private static final int MAX_IMAGE_SIZE = 1024;

    private static CloudPresenter instance;

    // The request code (avatar or cover) of the image being cropped, and the file it is cropped in
    private int editingImageType;
    private File editingImageFile;

    public static synchronized CloudPresenter getInstance()
    {
        if (instance == null)
        {
            instance = new CloudPresenter();
        }
        return instance;
    }

    private CloudPresenter()
    {
    }

    public static boolean isUserSigned(Context context)
    {
        return CSCloudPresenter.isUserSigned(context);
    }

    /**
     * Asks for the signed-in user again; the answer arrives as CSMessageUserRefresh.
     */
    public static void refreshUser(Context context)
    {
        CloudNetController.getInstance(context).refreshUser();
    }

    /**
     * Signs out on the server (when there is a token) and forgets the user here at once; listener,
     * if any, is told afterwards.
     */
    public static void tryLogOutUser(Context context, OnLogOutListener listener)
    {
        String token = CSCloudPresenter.getCachedUserToken(context);
        if (token == null)
        {
            token = AppApplication.USER_TOKEN;
        }
        // signOutWithToken clears the local user through CloudNetController.clearUserInfo.
        CloudNetController.getInstance(context).signOutWithToken(token);
        if (listener != null)
        {
            listener.onLogOut();
        }
    }

    /**
     * Forgets the signed-in user, the token and the user's favourites, then posts
     * CSMessageUserSignOut.
     */
    public static void clearUserInfoStatic(Context context)
    {
        AppApplication.USER_TOKEN = null;
        CSCloudPresenter.setAuthToken(context, null);
        CSCloudPresenter.saveUserInfo(context, null);
        Presenter.clearUserFavDatas();
        EventBus.getDefault().post(new CSMessageUserSignOut());
    }

    public static void requestInbox(Context context)
    {
        CloudNetController.getInstance(context).requestInbox();
    }

    public static void setInboxReaded(Context context, String token)
    {
        CloudNetController.getInstance(context).setInboxReaded(token);
    }

    /**
     * Opens the change-password page with the session cookie.
     */
    public static void resetPassword(Activity activity)
    {
        CloudNetController.getInstance(activity).resetPassword(activity);
    }

    /**
     * Asks the favourites host for the counts and states of the entries of list (those with a
     * cloud entry); the answer arrives as MessageFavData for alias.
     */
    public static void requestFavInfos(Context context, List<ListDataModel> list, String alias, int page)
    {
        List<String> tokens = new ArrayList<>();
        for (ListDataModel model : list)
        {
            if (model != null && model.getCloud_guid() != 0 && model.getType() != 888)
            {
                tokens.add(CommonFieldBase.getCloudToken(model.getType(), model.getCloud_guid()));
            }
        }
        CloudNetController.getInstance(context).listFavInfos(tokens, alias, page);
    }

    /**
     * Likes (isFav) or unlikes the entry with cloudToken for a signed-in user; the new count arrives
     * as MessageFavData for alias. Signed out, the sign-in screen opens instead.
     */
    public static void updateUserFavInfos(Context context, String alias, String cloudToken, boolean isFav)
    {
        if (!isUserSigned(context))
        {
            SignUpActivity.start(context, 2);
            return;
        }
        CloudNetController.getInstance(context).updateUserFavInfos(alias, cloudToken, isFav);
    }

    public static long localTimeToSyncTime(long localTime)
    {
        return CSCloudPresenter.localTimeToSyncTime(localTime);
    }

    /**
     * Encodes a favourites request body with the favourites host's key.
     */
    public static String encodeFavData(String json, long syncTime, boolean salt)
    {
        return CSCloudPresenter.encodeData(json, syncTime, salt, CommonFieldBase.HAZE_KEY);
    }

    /**
     * Results of the avatar / cover picker (CSSettingListAdapter). A picked image is first offered to
     * a crop screen through the FileProvider of fileProviderAuthority; when no crop screen exists,
     * or after cropping, the image is uploaded. The new user arrives as CSMessageUserRefresh.
     */
    public void dealWithAvatarActivityResult(final Activity activity, int requestCode, int resultCode, Intent data,
            String fileProviderAuthority)
    {
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }
        switch (requestCode)
        {
            case CSSettingListAdapter.CS_REQUEST_CODE_SELECT_AVATAR_IMAGE:
            case CSSettingListAdapter.CS_REQUEST_CODE_SELECT_COVER_IMAGE:
                if (data == null || data.getData() == null)
                {
                    return;
                }
                if (!startCrop(activity, data.getData(), requestCode, fileProviderAuthority))
                {
                    uploadImage(activity, requestCode, data.getData());
                }
                break;
            case CSSettingListAdapter.CS_REQUEST_CODE_EDIT_IMAGE:
                if (editingImageFile != null)
                {
                    uploadImage(activity, editingImageType, Uri.fromFile(editingImageFile));
                }
                break;
            default:
                break;
        }
    }

    // Copies the picked image into the cache and opens a crop screen on it; false when that is not possible
    private boolean startCrop(Activity activity, Uri imageUri, int imageType, String fileProviderAuthority)
    {
        try
        {
            File file = new File(activity.getCacheDir(), "avatar_edit.jpg");
            InputStream in = activity.getContentResolver().openInputStream(imageUri);
            if (in == null)
            {
                return false;
            }
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                }
            }
            finally
            {
                in.close();
                out.close();
            }
            Uri fileUri = FileProvider.getUriForFile(activity, fileProviderAuthority, file);
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(fileUri, "image/*");
            intent.putExtra("crop", "true");
            // the avatar is square, the cover wide
            boolean isAvatar = imageType == CSSettingListAdapter.CS_REQUEST_CODE_SELECT_AVATAR_IMAGE;
            intent.putExtra("aspectX", isAvatar ? 1 : 16);
            intent.putExtra("aspectY", isAvatar ? 1 : 9);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (intent.resolveActivity(activity.getPackageManager()) == null)
            {
                return false;
            }
            editingImageType = imageType;
            editingImageFile = file;
            activity.startActivityForResult(intent, CSSettingListAdapter.CS_REQUEST_CODE_EDIT_IMAGE);
            return true;
        }
        catch (IOException | IllegalArgumentException | SecurityException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    // Decodes the image off the main thread, scaled down, and sends it as the avatar or the cover
    private void uploadImage(final Context context, final int imageType, final Uri imageUri)
    {
        final Context appContext = context.getApplicationContext();
        ThreadpoolHelper.getInstance().execute(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap bitmap = decodeScaledBitmap(appContext, imageUri);
                if (bitmap == null)
                {
                    return;
                }
                if (imageType == CSSettingListAdapter.CS_REQUEST_CODE_SELECT_AVATAR_IMAGE)
                {
                    CloudNetController.getInstance(appContext).updateAvatar(bitmap);
                }
                else
                {
                    CloudNetController.getInstance(appContext).updateCover(bitmap);
                }
            }
        });
    }

    private static Bitmap decodeScaledBitmap(Context context, Uri imageUri)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(imageUri);
            if (in == null)
            {
                return null;
            }
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_IMAGE_SIZE)
            {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = context.getContentResolver().openInputStream(imageUri);
            if (in == null)
            {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        }
        catch (IOException | SecurityException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
