package com.talneza.xiniuenglish.util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * @ClassName:    GlideAppModule
 * @Description:  Glide
 */
@GlideModule
public class GlideAppModule extends AppGlideModule {
}
