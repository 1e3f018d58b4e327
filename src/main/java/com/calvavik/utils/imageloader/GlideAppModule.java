package com.calvavik.utils.imageloader;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Application-level Glide module with no custom configuration.
 */
public class GlideAppModule extends AppGlideModule {
}
