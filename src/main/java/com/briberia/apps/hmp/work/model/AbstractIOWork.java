package com.briberia.apps.hmp.work.model;

import ch.enterag.utils.zip.EntryOutputStream;
import ch.enterag.utils.zip.Zip64File;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipException;

import org.apache.log4j.Logger;

/**
 * A subclass of the  {@link AbstractWork} which implements common work methods.
 */
public abstract class AbstractIOWork extends AbstractWork {
    private static final long serialVersionUID = 2677773457675564226L;
    /** Class logger */
    private static final Logger log = Logger.getLogger(AbstractIOWork.class);
    /** Read/write buffer size */
    private static final int iBUFFER_SIZE = 8192;

    /** Work filename */
    protected String filename;
    /** Files to be deleted */
    protected Vector<File> filesToDelete = new Vector<File>();


    /**
     * Constructor.
     * 
     */
    public AbstractIOWork() { 
        // filename stays null until setFilename is called.
        this(null);
    }


    /**
     * Constructor.
     * 
     * @param filename
     *            Work filename
     */
    public AbstractIOWork(final String filename) {
        setFilename(filename);
    }


    /**
     * Sets the work filename.
     * 
     * @param filename
     *            Work filename
     */
    public void setFilename(final String filename) {
        this.filename = filename;
    }


    /**
     * Gets the work filename.
     * 
     * @return The work filename
     */
    public String getFilename() {
        return filename;
    }


    /**
     * Checks if the <code>filename</code> is a valid, existing, readable file.
     * 
     * @return <code>true</code> if the file exists and is readable,
     *         <code>false</code> otherwise
     */
    public boolean isValidFile() {
        boolean valid = false;
        File file = null;
        if (filename != null) {
            file = new File(filename);
        }
        // Only existence and readability are checked, so a readable directory also passes.
        if (file != null && file.exists() && file.canRead()) {
            valid = true;
        }
        return valid;
    }

    /**
     * Removes all temporary files created while processing work.
     */
    public void cleanup() { 
        // Delete failures are ignored and the list is never cleared, so a later cleanup retries
        // the same files.
        for (File file : filesToDelete) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("cleanup - Deleting file " + file);
                }    
                file.delete();
            } catch (Exception ex) {}
        }
    }


    /**
     * Opens a stream to the specified entry in the zip file and writes the
     * content of the provided input stream.
     * 
     * @param zipFile
     *            The open ZIP file to write data to
     * @param entry
     *            The name of the Zip entry to append
     * @param istream
     *            The input stream containing the entry data
     * @param method
     *            The compression method
     * @param startOffset
     *            The current work progress offset (to update work progress)
     * @return The number of bytes written to the entry
     * @throws Exception
     *             If error occurs
     */
    protected long appendtoZipFile(final Zip64File zipFile, final String entry, final InputStream istream, final int method, final long startOffset) throws Exception { 
        // Buffer to hold the data read between the input and output streams.
        byte[] buffer = new byte[iBUFFER_SIZE];
        EntryOutputStream eos = null; 
        long entryOffset = 0L;
        try { 
            
            eos = zipFile.openEntryOutputStream(entry, method, null);
            int bytesRead = istream.read(buffer);
            // Runs until read returns -1; a zero-byte read just loops again.
            while (bytesRead >= 0) {
                eos.write(buffer, 0, bytesRead);
                entryOffset += bytesRead;
                // The stop flag is checked after each buffer, so at most 8192 bytes are written
                // after a stop request. The plain Exception skips the logging catches below.
                if (forceStop) {
                    throw new Exception("Interrupted by the user");
                }
                // Update how many bytes we've read
                setProgress(startOffset + entryOffset);
                bytesRead = istream.read(buffer);
            }
            // This method owns istream and always closes it, on success and on failure.
            istream.close();
            eos.close();
        } catch (ZipException ze) {
            log.error("appendtoZipFile - " + ze.getClass().getName() + ": " + ze.getMessage(), ze);
            throw ze;
        } catch (FileNotFoundException fe) {
            log.error("appendtoZipFile - " + fe.getClass().getName() + ": " + fe.getMessage(), fe);
            throw fe;
        } catch (IOException ie) {
            log.error("appendtoZipFile - " + ie.getClass().getName() + ": " + ie.getMessage(), ie);
            throw ie;
        } finally {
            try {
                istream.close();
                if (eos != null) {
                    eos.close();
                }
            } catch (Exception ex) {
                log.error("Error: ", ex);
            }
        }
        return entryOffset;
    }


    /** {@inheritDoc} */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Work@");
        sb.append(hashCode());
        sb.append(", Done = ");
        sb.append(done);
        sb.append(", State = ");
        sb.append(state != null ? state : "<n/a>");
        sb.append(", Filename = ");
        sb.append(filename != null ? filename : "<none>");

        return sb.toString();
    }
    
}
