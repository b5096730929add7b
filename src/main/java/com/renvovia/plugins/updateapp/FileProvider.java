/*
 * Reuses the AndroidX FileProvider unchanged under this package's class name.
 */
package com.renvovia.plugins.updateapp;

public class FileProvider extends androidx.core.content.FileProvider {
}
