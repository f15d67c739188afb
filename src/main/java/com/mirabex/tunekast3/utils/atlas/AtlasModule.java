/*
 * Guice module that binds each named AtlasCache to a subclass, so an injection point annotated
 * @Named("titles") receives TitlesAtlasCache. It also binds the decoder and loader that the cache
 * constructors ask for.
 */
package com.mirabex.tunekast3.utils.atlas;

import com.mirabex.tunekast3.utils.TunekastImageDecoder;
import com.mirabex.tunekast3.utils.TunekastImageLoader;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

public class AtlasModule extends AbstractModule {
	@Override
	protected void configure() {
		bind(AtlasCache.class).annotatedWith(Names.named("podcasts_playlist")).to(
				PodcastsPlaylistAtlasCache.class);
		bind(AtlasCache.class).annotatedWith(Names.named("current_master")).to(
				CurrentMasterAtlasCache.class);
		bind(AtlasCache.class).annotatedWith(Names.named("titles")).to(TitlesAtlasCache.class);
		bind(AtlasCache.class).annotatedWith(Names.named("carousel")).to(CarouselAtlasCache.class);

		// The @Inject cache constructors take ImageDecoder and ImageLoader, resolved through these
		// two bindings.
		bind(ImageDecoder.class).to(TunekastImageDecoder.class);
		bind(ImageLoader.class).to(TunekastImageLoader.class);
	}
}
