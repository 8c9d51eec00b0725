/*
 * An empty subclass of the support-library FileProvider that adds nothing of its own.
 */
package com.galrino;

import android.support.v4.content.FileProvider;

public class FolderFileProvider extends FileProvider {

}
