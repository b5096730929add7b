/*
 * Builds a plain-text key=value report of device, network, audio, Bluetooth, VPN, airplane mode,
 * storage and permission state and writes it as one file into the given log directory. write calls
 * the append helpers in a fixed order on one StringBuilder. Each helper catches its own failure
 * and writes an error or unknown value for its key instead, so one failing system service does not
 * abort the report. Location appears only as permission grant flags. The text goes through
 * QsRollingLog, and write returns the file only when it exists and is non-empty, otherwise null.
 */
package com.jalbebex.nativeerrorlog;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * 反馈包内的设备/权限快照，<strong>不采集精确 GPS 坐标</strong>，位置相关只记录权限授权状态。
 */
public final class QsDeviceSnapshot {

    private static final String TAG = "QsDeviceSnapshot";

    private QsDeviceSnapshot() {}

    /**
     * 生成 {@code jalbebex_feedback_device.log} 到 logs 目录。
     */
    public static File write(Context context, File logDir) {
        if (context == null || logDir == null) {
            return null;
        }
        try {
            Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext()
                    : context;
            StringBuilder sb = new StringBuilder(2048);
            sb.append("### jalbebex feedback device snapshot ###\n");
            sb.append("time=").append(QsRollingLog.nowString()).append('\n');
            // emptyToNone turns a null or empty user header into (none).
            sb.append("user=").append(emptyToNone(QsRollingLog.getUserHeader())).append('\n');
            sb.append("note=no precise GPS coordinates; permission flags only\n");
            sb.append("manufacturer=").append(Build.MANUFACTURER).append('\n');
            sb.append("model=").append(Build.MODEL).append('\n');
            sb.append("brand=").append(Build.BRAND).append('\n');
            sb.append("androidSdk=").append(Build.VERSION.SDK_INT).append('\n');
            sb.append("androidRelease=").append(Build.VERSION.RELEASE).append('\n');
            sb.append("package=").append(safe(app.getPackageName())).append('\n');
            sb.append("versionName=").append(safeAppVersion(app)).append('\n');

            // This order fixes the line order in the file; each helper appends whole lines ending
            // in a newline.
            appendNetwork(app, sb);
            appendAudio(app, sb);
            appendBluetooth(sb);
            appendVpn(app, sb);
            appendAirplane(app, sb);
            appendStorage(sb);
            appendPermissions(app, sb);

            // The directory is created only after the report is built; if it is missing and cannot
            // be created, null is returned.
            if (!logDir.exists() && !logDir.mkdirs()) {
                return null;
            }
            File out = new File(logDir, "jalbebex_feedback_device.log");
            QsRollingLog.writeText(out, sb.toString());
            // The write's outcome is judged from the file itself: a missing or zero-length file
            // yields null.
            return out.exists() && out.length() > 0 ? out : null;
        } catch (Throwable t) {
            Log.w(TAG, "write failed", t);
            return null;
        }
    }

    private static void appendNetwork(Context app, StringBuilder sb) {
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                sb.append("network=unknown\n");
                return;
            }
            // API 23 and later read NetworkCapabilities of the active network; older releases use
            // NetworkInfo instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network active = cm.getActiveNetwork();
                NetworkCapabilities caps = active != null ? cm.getNetworkCapabilities(active) : null;
                if (caps == null) {
                    sb.append("network=none\n");
                    return;
                }
                // Transports are tested in a fixed priority, so a network reporting both Wi-Fi and
                // cellular is logged as wifi; one matching none of the four is other.
                String type = "other";
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    type = "wifi";
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    type = "cellular";
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    type = "ethernet";
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    type = "bluetooth";
                }
                sb.append("network=").append(type).append('\n');
                // VALIDATED means the system confirmed working connectivity; INTERNET only means
                // the network is meant to reach the internet.
                sb.append("networkValidated=").append(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)).append('\n');
                sb.append("networkInternet=").append(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)).append('\n');
            } else {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null && ni.isConnected()) {
                    sb.append("network=").append(ni.getTypeName()).append('\n');
                    sb.append("networkConnected=").append(ni.isConnected()).append('\n');
                } else {
                    sb.append("network=none\n");
                }
            }
        } catch (Throwable t) {
            // getMessage can be null, which StringBuilder appends as the text null.
            sb.append("network=error:").append(t.getMessage()).append('\n');
        }
    }

    /**
     * Scans all networks, not only the active one, and stops at the first with a VPN transport;
     * below API 23 the result is vpn=false unless something throws.
     */
    private static void appendVpn(Context app, StringBuilder sb) {
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean vpn = false;
            if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network[] list = cm.getAllNetworks();
                if (list != null) {
                    for (Network n : list) {
                        NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            vpn = true;
                            break;
                        }
                    }
                }
            }
            sb.append("vpn=").append(vpn).append('\n');
        } catch (Throwable t) {
            sb.append("vpn=error\n");
        }
    }

    private static void appendAudio(Context app, StringBuilder sb) {
        try {
            AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                sb.append("volume=unknown\n");
                return;
            }
            // Each volume line is current/max, e.g. 7/15 for stream volume 7 of a maximum 15.
            sb.append("volumeMusic=").append(am.getStreamVolume(AudioManager.STREAM_MUSIC))
                    .append('/').append(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).append('\n');
            sb.append("volumeRing=").append(am.getStreamVolume(AudioManager.STREAM_RING))
                    .append('/').append(am.getStreamMaxVolume(AudioManager.STREAM_RING)).append('\n');
            // Ringer mode is written as the raw AudioManager int constant.
            sb.append("ringerMode=").append(am.getRingerMode()).append('\n');
        } catch (Throwable t) {
            sb.append("volume=error\n");
        }
    }

    private static void appendBluetooth(StringBuilder sb) {
        try {
            // A null default adapter means the device has no Bluetooth.
            BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
            if (ad == null) {
                sb.append("bluetooth=unsupported\n");
                return;
            }
            sb.append("bluetoothEnabled=").append(ad.isEnabled()).append('\n');
        } catch (SecurityException se) {
            sb.append("bluetooth=permission_denied\n");
        } catch (Throwable t) {
            sb.append("bluetooth=error\n");
        }
    }

    private static void appendAirplane(Context app, StringBuilder sb) {
        try {
            // A missing setting defaults to 0, giving airplaneMode=false.
            int on = Settings.Global.getInt(app.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
            sb.append("airplaneMode=").append(on == 1).append('\n');
        } catch (Throwable t) {
            sb.append("airplaneMode=error\n");
        }
    }

    private static void appendStorage(StringBuilder sb) {
        try {
            // Reads the partition holding the data directory; bytes are blocks times block size,
            // e.g. 1,000,000 available blocks of 4096 bytes give 4,096,000,000 free bytes.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long block = stat.getBlockSizeLong();
            long free = stat.getAvailableBlocksLong() * block;
            long total = stat.getBlockCountLong() * block;
            sb.append("dataFreeBytes=").append(free).append('\n');
            sb.append("dataTotalBytes=").append(total).append('\n');
        } catch (Throwable t) {
            sb.append("storage=error\n");
        }
    }

    private static void appendPermissions(Context app, StringBuilder sb) {
        // Each name is logged as perm. plus the part after its last dot, e.g. perm.CAMERA.
        String[] names = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        // The API 33 media permission is passed as a literal string and written before the fixed
        // list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                sb.append("perm.READ_MEDIA_IMAGES=").append(permState(app, "android.permission.READ_MEDIA_IMAGES")).append('\n');
            } catch (Throwable ignored) {
            }
        }
        for (String p : names) {
            sb.append("perm.").append(shortPerm(p)).append('=').append(permState(app, p)).append('\n');
        }
    }

    private static String permState(Context app, String permission) {
        try {
            // Before API 23 permissions are granted at install, so no runtime check is made.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return "legacy_granted";
            }
            int r = app.checkSelfPermission(permission);
            // Any result other than PERMISSION_GRANTED is reported as denied.
            return r == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
        } catch (Throwable t) {
            return "error";
        }
    }

    private static String shortPerm(String full) {
        // A name without a dot is returned unchanged.
        int i = full.lastIndexOf('.');
        return i >= 0 ? full.substring(i + 1) : full;
    }

    private static String safeAppVersion(Context app) {
        try {
            // versionName can be null, which the caller appends as the text null.
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "unknown";
        }
    }

    private static String emptyToNone(String s) {
        return TextUtils.isEmpty(s) ? "(none)" : s;
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
