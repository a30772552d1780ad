/*
 * Passes every Glide start-up hook straight to one ZodiacAppGlideModule, so the options, the
 * registered components and the manifest choice all come from it. Glide builds this object once
 * with a Context, then calls applyOptions before registerComponents while it sets itself up.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.mivelor.zodiac.util.glide.ZodiacAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor writes for the app's AppGlideModule: Glide looks this class up
 * by name when it starts, and only through it are ZodiacAppGlideModule's components (the progress
 * reporting OkHttp loader, the StorageReference loader) registered. The project runs no annotation
 * processor, so it is kept here by hand.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  /**
   * Created once in the constructor and reused by every delegated call, so all hooks see the same
   * module instance.
   */
  private final ZodiacAppGlideModule appGlideModule;

  public GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new ZodiacAppGlideModule();
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide,
      @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @NonNull
  @Override
  public Set<Class<?>> getExcludedModuleClasses() {
    // An empty set means no module class is skipped.
    return Collections.emptySet();
  }
}
