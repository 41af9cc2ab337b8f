/*
 * Publish work unit for MHC files that only stores the given file name and sets the import type to
 * clip list; the no-argument constructor sets neither.
 */
package com.briberia.apps.hmp.work.publish;

import org.apache.log4j.Logger;

/**
 * Publish "mhc" content.
 */
public class PublishMHC extends AbstractPublishWork
{
    private static final long serialVersionUID = -703757591199938619L;
    private static final Logger log = Logger.getLogger(PublishMHC.class);


    public PublishMHC()
    {
    }

    public PublishMHC(String filename)
    {
        log.debug("Creating an MHC work unit!");

        this.filename = filename;
        this.importType = IMPORT_TYPE_CLIPLIST;
    }


}
