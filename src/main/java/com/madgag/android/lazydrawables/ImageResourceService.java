/*
 * Generic holder pairing a disk store with a downloader, both keyed by K.
 */
package com.madgag.android.lazydrawables;

public class ImageResourceService<K,ImageResourceType> {
	
	ImageResourceStore<K,ImageResourceType> diskImageStore;
	ImageResourceDownloader<K, ImageResourceType> downloader;
	

}
