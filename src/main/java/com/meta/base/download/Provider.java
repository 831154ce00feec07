/*
 * Subclasses AndroidX FileProvider with no overrides, inheriting all its content-sharing behavior.
 */
package com.meta.base.download;

import androidx.core.content.FileProvider;

public class Provider extends FileProvider {

}
