/*
 * Holds the bytes, MIME type, file name and FileSaveResult of one image save request, with equals,
 * hashCode and toString built from all four values.
 */
package lyrics.overlay;

import files.FileSaveResult;

import java.util.Arrays;

/**
 * A class that represents an image save request.
 */
public final class PendingImageSave {

    public final byte[] bytes;
    public final String mimeType;
    public final String fileName;
    public final FileSaveResult result;

    public PendingImageSave(byte[] bytes, String mimeType, String fileName, FileSaveResult result) {
        this.bytes = bytes;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.result = result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof PendingImageSave) {
                final PendingImageSave other = (PendingImageSave) o;
                // The byte arrays are compared by content, not by identity, so two requests with
                // equal bytes, strings and results are equal.
                return Arrays.equals(bytes, other.bytes) && mimeType.equals(other.mimeType) && fileName.equals(other.fileName) && result.equals(other.result);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the array's content hash with the other three fields using the factor 31, so
        // equal requests hash alike.
        int result = Arrays.hashCode(bytes);
        result = 31 * result + mimeType.hashCode();
        result = 31 * result + fileName.hashCode();
        result = 31 * result + this.result.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        // Prints every byte of the array, so the string grows with the image size.
        return "PendingImageSave(bytes=" + Arrays.toString(bytes) + ", mimeType=" + mimeType + ", fileName=" + fileName + ", result=" + result + ")";
    }
}
