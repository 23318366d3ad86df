/*
 * Empty subclass of the support-library FileProvider, inheriting all its behaviour unchanged.
 */
package com.eldato.android.util;

import android.support.v4.content.FileProvider;

public class CvFileProvider extends FileProvider {
}
