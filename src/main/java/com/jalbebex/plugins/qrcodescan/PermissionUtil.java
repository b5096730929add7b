/*
 * Static helpers for storage-permission flows: a styled confirmation dialog that, on agreement,
 * asks the system for the caller's permissions, and a check that every entry of a grant-results
 * array is granted. The dialog reports nothing itself. The outcome reaches the given activity's
 * own onRequestPermissionsResult under the caller's request code, and cancelling only closes the
 * dialog.
 */
package com.jalbebex.plugins.qrcodescan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

public class PermissionUtil {
    
    /**
     * 显示存储权限申请弹窗
     * @param activity Activity实例
     * @param permissions 要申请的权限数组
     * @param requestCode 请求码
     */
    public static void showStoragePermissionDialog(final Activity activity, final String[] permissions, final int requestCode) {
        // 根据系统版本选择合适的主题
        int theme;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            theme = android.R.style.Theme_Material_Light_Dialog_Alert;
        } else {
            theme = AlertDialog.THEME_HOLO_LIGHT;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
        
        // 设置标题样式
        SpannableString title = new SpannableString("存储权限请求");
        title.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setTitle(title);
        
        // 设置内容样式
        SpannableString content = new SpannableString("需要访问您的相册以选择图片进行扫码，请授予存储权限。");
        content.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 0, content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setMessage(content);
        
        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ActivityCompat delivers the result to the activity passed in, tagged with
                // requestCode; the caller's activity has to handle it there.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                dialog.dismiss();
            }
        });
        
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; no request is made and nothing is reported.
                dialog.dismiss();
            }
        });
        
        AlertDialog dialog = builder.create();
        // show() comes before the window and button styling below, because the dialog's buttons
        // are set up when it is first shown.
        dialog.show();
        
        // 美化弹窗样式（API 21+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 设置白色背景
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
        }
        
        // 设置弹窗宽度
        Window window = dialog.getWindow();
        // Width is 85% of the screen width, truncated to int, e.g. 1080 px gives 918 px; height
        // wraps the content.
        window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85), WindowManager.LayoutParams.WRAP_CONTENT);
        
        // 美化按钮样式
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        
        positiveButton.setTextColor(Color.parseColor("#1976D2"));
        negativeButton.setTextColor(Color.parseColor("#9E9E9E"));
        
        // 设置按钮文字大小
        positiveButton.setTextSize(16);
        negativeButton.setTextSize(16);
        
        // API 17+ 设置按钮内边距
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // These padding values are raw pixels, while the text sizes above are in sp.
            positiveButton.setPadding(24, 16, 24, 16);
            negativeButton.setPadding(24, 16, 24, 16);
        }
    }
    
    /**
     * 检查权限是否全部授予
     * @param grantResults 权限结果数组
     * @return true-全部授予，false-有拒绝
     */
    public static boolean areAllPermissionsGranted(int[] grantResults) {
        // An empty array has no failing entry, so it returns true.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
