/*
 * Publish work unit for MHV files that only stores the given file name and sets the import type to
 * video essence; the no-argument constructor sets neither.
 */
package com.briberia.apps.hmp.work.publish;

import org.apache.log4j.Logger;

/**
 * Publish MHV files.
 */
public class PublishMHV extends AbstractPublishWork
{
    private static final long serialVersionUID = -703757591199938619L;
    private static final Logger log = Logger.getLogger(PublishMHV.class);


    public PublishMHV()
    {
    }

    public PublishMHV(String filename)
    {
        log.debug("Creating an MHV work unit!");

        this.filename = filename;
        this.importType = IMPORT_TYPE_VIDEOESSENCE;
    }


}
