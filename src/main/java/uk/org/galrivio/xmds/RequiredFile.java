package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.util.Date;
import java.util.zip.CRC32;

import uk.org.galrivio.player.FileManager;

/**
 * One entry of the required-files list. update() works out whether the local copy is current and
 * from what byte offset a download can resume.
 */
public class RequiredFile {
    public String path;
    public String url;
    public String md5;
    public String id;
    public String type;
    public long size;
    public int layoutId;
    public String regionId;
    public String mediaId;
    public int updated;
    public Date date;
    /**
     * This is the default limit; layouts replace it with their own size.
     */
    public long sizeLimit = 1024000;
    public long partialLength = 0;
    public Boolean downloading = false;
    public Boolean upToDate = false;
    public Boolean httpDownload = false;
    private Context context;

    public RequiredFile(Context context) {
        this.context = context;
    }

    /**
     * Call once per entry. Each call on a non-HTTP layout appends ".xlf" to path again.
     */
    public void update() {
        date = new Date();

        // Set the path as appropriate
        if (type.equals("layout")) {
            // Append .xlf to the path name
            if (!httpDownload) {
                path += ".xlf";
            }

            // Set size limit to the size of a layout
            this.sizeLimit = this.size;
        } else if (type.equals("media")) {
            // Media, might have a size limit
        } else if (type.equals("resource")) {
            // Update the path, and set the size 1KB
            path = layoutId + "_" + regionId + "_" + mediaId + ".html";
            // Resources are counted as 1000 bytes when storage space is budgeted.
            size = 1000;
        } else {
            // Type of file is not valid - no need to progress.
            upToDate = true;
            // Unknown types are marked up to date so they are never downloaded.
            return;
        }
        
        // Does the file exist?
        File f = FileManager.getFile(context, path);
        if(f.exists()) {
            // We have a file - what is it?
            if (type.equals("resource")) {
                // need to base it on the actual file create time
                long createTimeMs = updated * 1000L; // given in seconds

                if (f.lastModified() > createTimeMs) {
                    upToDate = true;
                } else {
                    this.partialLength = 0;
                    this.upToDate = false;
                }
            }
            else {
                FileManager fm = FileManager.getInstance(context);
                // We should check its checksum to confirm its validity
                if(!this.md5.equalsIgnoreCase(fm.getChecksum(path))) {
                    fm.removeChecksum(path);

                    // Checksum is invalid
                    if(f.length() < this.size && f.lastModified() > date.getTime() - 8640000L && !type.equals("layout") ) {
                        this.partialLength = f.length();
                    } else {
                        // Unfortunately the temp file is suspicious somehow (bigger than we were expecting), or too old.
                        f.delete();
                        this.partialLength = 0;
                    }
                    this.upToDate = false;
                } else {
                    this.upToDate = true;
                }
            }
        }
        else {
            this.partialLength = 0;
            this.upToDate = false;
        }
    }

    /**
     * Returns the MD5 as hex, or an empty string on any read error.
     */
    public static String md5(File dest) {
        try {
            HashCode hash = Files.asByteSource(dest).hash(Hashing.md5());
            return hash.toString();

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the checksum in decimal, from 0 to 4294967295, of the platform-default bytes.
     * Returns an empty string on any error, such as a null string.
     */
    public static String crc32(String text) {
        try {
            CRC32 crc32 = new CRC32();
            crc32.update(text.getBytes());
            return crc32.getValue() + "";
        } catch (Exception e) {
            return "";
        }
    }
}
