package com.talletia.smarthome.nas.media;

import java.util.List;
import java.util.Map;

/**
 * The phone's media library as the gallery module and the NAS backup read it: albums, photos and
 * videos with their metadata, thumbnails and originals, deletion, and change listeners.
 */
public interface IMediaStore {
    void addPhotoListener(String key, PhotoListener listener);

    void removePhotoListener(String key);

    List<Map<String, Object>> getAlbums(String mediaType);

    List<Map<String, Object>> getPhotos(String mediaType, Map<String, Object> option);

    Map<String, Object> getOriginal(String mediaType, String uri, Map<String, Object> option);

    Map<String, Object> getMetadata(String mediaType, String uri, List<String> query);

    int deletePhotos(List<String> uriList);

    Map<String, Object> getThumbnail(String mediaType, String uri, Map<String, Object> option);

    /**
     * Receives the changed media by id; a deleted item maps to null.
     */
    interface PhotoListener {
        void onChange(Map<String, Map<String, Object>> change);
    }
}
