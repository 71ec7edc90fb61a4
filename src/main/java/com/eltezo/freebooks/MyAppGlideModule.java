package com.eltezo.freebooks;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's one Glide module; Glide's annotation processor generates GlideApp from it.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
