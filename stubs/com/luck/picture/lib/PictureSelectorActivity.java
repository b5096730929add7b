/*
 * Stand-in for PictureSelector v2, which no registry serves: the selection screen. It hands the
 * choosing to the system's picker (or camera, which writes its photo into the asked file through
 * the app's FileProvider), copies what comes back into the working folder, leaves out GIFs and
 * videos outside the asked seconds, reads each item's size, cuts and compresses as the selection
 * asks, and answers the selection's listener.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.manager.PictureCacheManager;
import com.luck.picture.lib.tools.SdkVersionUtils;
import com.yalantis.ucrop.UCropActivity;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureSelectorActivity extends Activity {
    private static final int REQUEST_CHOOSE = 1;
    private PictureSelectionConfig config;
    /** The file the camera is asked to write its photo to. */
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        config = PictureSelectionConfig.getInstance();
        if (config.themeId != 0) {
            setTheme(config.themeId);
        }
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        // Unlike the library, which asks for storage and camera permissions and then lists media
        // in its own album grid, this stub asks for no permission before starting the system
        // screen.
        boolean video = config.chooseMode == PictureMimeType.ofVideo();
        Intent choose;
        if (config.camera) {
            choose = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            if (!video) {
                photo = cameraFile();
                choose.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", photo))
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            choose = new Intent(Intent.ACTION_GET_CONTENT).setType(video ? "video/*" : "image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, config.selectionMode == PictureConfig.MULTIPLE);
        }
        try {
            startActivityForResult(choose, REQUEST_CHOOSE);
        } catch (ActivityNotFoundException e) {
            answer(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<LocalMedia> chosen = null;
        if (resultCode == RESULT_OK) {
            try {
                if (photo != null) {
                    chosen = cameraPhoto(data);
                } else if (data != null) {
                    chosen = collect(data);
                }
            } catch (IOException e) {
                chosen = null;
            }
        }
        answer(chosen);
    }

    private void answer(List<LocalMedia> chosen) {
        OnResultCallbackListener<LocalMedia> listener = config.listener;
        config.listener = null;
        if (listener != null) {
            if (chosen == null || chosen.isEmpty()) {
                listener.onCancel();
            } else {
                listener.onResult(chosen);
            }
        }
        finish();
    }

    private List<LocalMedia> collect(Intent data) throws IOException {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        int max = config.selectionMode == PictureConfig.SINGLE ? 1 : config.maxSelectNum;
        List<LocalMedia> chosen = new ArrayList<>();
        // When the user picks more than the limit, the extra items are dropped silently here. The
        // library's own grid refuses the extra pick and shows a notice instead.
        for (int i = 0; i < uris.size() && chosen.size() < max; i++) {
            Uri uri = uris.get(i);
            String mimeType = getContentResolver().getType(uri);
            if (!config.isGif && "image/gif".equals(mimeType != null ? mimeType : PictureMimeType.getImageMimeType(uri.getPath()))) {
                continue;
            }
            String path = "file".equals(uri.getScheme()) ? uri.getPath() : copy(uri, i);
            LocalMedia media = media(path, mimeType, i);
            if (config.chooseMode != PictureMimeType.ofVideo() || withinVideoSeconds(media.getDuration())) {
                chosen.add(media);
            }
        }
        return chosen;
    }

    /** The camera's file, under the asked folder and name. */
    private File cameraFile() {
        File dir = config.outPutCameraPath != null ? new File(config.outPutCameraPath) : PictureCacheManager.workDir(this);
        dir.mkdirs();
        return new File(dir, config.cameraFileName != null ? config.cameraFileName : System.currentTimeMillis() + ".jpg");
    }

    /** The photo the camera wrote into its file; when it wrote none, its preview bitmap saved there. */
    private List<LocalMedia> cameraPhoto(Intent data) throws IOException {
        Object preview = data != null ? data.getParcelableExtra("data") : null;
        if (photo.length() == 0 && preview instanceof Bitmap) {
            try (OutputStream out = new FileOutputStream(photo)) {
                ((Bitmap) preview).compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        }
        List<LocalMedia> chosen = new ArrayList<>();
        if (photo.length() > 0) {
            chosen.add(media(photo.getAbsolutePath(), PictureMimeType.ofJPEG(), 0));
        }
        return chosen;
    }

    /** A duration in milliseconds within the asked seconds; a bound of 0 is no bound. */
    private boolean withinVideoSeconds(long duration) {
        return (config.videoMaxSecond <= 0 || duration <= config.videoMaxSecond * 1000L)
                && (config.videoMinSecond <= 0 || duration >= config.videoMinSecond * 1000L);
    }

    private String copy(Uri uri, int index) throws IOException {
        String name = null;
        try (Cursor c = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        }
        File file = new File(PictureCacheManager.workDir(this),
                System.currentTimeMillis() + "_" + index + "_" + (name != null ? name : "media"));
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file.getAbsolutePath();
    }

    private LocalMedia media(String path, String mimeType, int index) throws IOException {
        LocalMedia media = LocalMedia.parseLocalMedia(path, index, config.chooseMode);
        media.setRealPath(path);
        if (SdkVersionUtils.checkedAndroid_Q()) {
            media.setAndroidQToPath(path);
        }
        if (mimeType != null) {
            media.setMimeType(mimeType);
        }
        media.setSize(new File(path).length());
        if (config.chooseMode == PictureMimeType.ofVideo()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                media.setDuration(number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                media.setWidth((int) number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                media.setHeight((int) number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            } catch (RuntimeException e) {
                // not a readable video: its size stays unknown
            } finally {
                retriever.release();
            }
            return media;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        media.setWidth(bounds.outWidth);
        media.setHeight(bounds.outHeight);
        if (config.enableCrop) {
            media.setCut(true);
            // The cut happens at once, centred and with no screen. The library instead opens its
            // crop screen after the pick, so the user can choose the region.
            media.setCutPath(UCropActivity.crop(this, path, index).getAbsolutePath());
        } else if (config.isCompress && media.getSize() > config.minimumCompressSize * 1024L) {
            // This decodes the whole image and writes it again as JPEG at the asked quality,
            // keeping its full pixel size. The library's compression step also scales large images
            // down.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                File small = new File(PictureCacheManager.workDir(this), "compress_" + System.currentTimeMillis() + "_" + index + ".jpg");
                try (OutputStream out = new FileOutputStream(small)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, config.compressQuality, out);
                }
                media.setCompressed(true);
                media.setCompressPath(small.getAbsolutePath());
            }
        }
        return media;
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
