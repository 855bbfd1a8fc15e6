/*
 * An empty subclass of FileProvider that inherits all of its behaviour unchanged.
 */
package com.zenrolio.whatsdeleted;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
