package ch.miveno.entities;

/**
 * Where an image goes on the upload server: the key it is stored under.
 */
public class ImageUploadData {
    private String key;

    public String getKey() {
        return key;
    }
}
