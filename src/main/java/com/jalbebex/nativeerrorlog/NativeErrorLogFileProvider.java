package com.jalbebex.nativeerrorlog;

import androidx.core.content.FileProvider;

/**
 * 独立 FileProvider 子类，仅用于日志分享。
 */
public class NativeErrorLogFileProvider extends FileProvider {
}
