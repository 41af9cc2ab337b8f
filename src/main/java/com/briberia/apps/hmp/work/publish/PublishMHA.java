/*
 * Publish work unit for MHA files that only stores the given file name and sets the import type to
 * audio essence; the no-argument constructor sets neither.
 */
package com.briberia.apps.hmp.work.publish;

import org.apache.log4j.Logger;

/**
 * Publish MHA files.
 */
public class PublishMHA extends AbstractPublishWork
{
    private static final long serialVersionUID = -703757591199938619L;
    private static final Logger log = Logger.getLogger(PublishMHA.class);


    public PublishMHA()
    {
    }

    public PublishMHA(String filename)
    {
        log.debug("Creating an MHA work unit!");

        this.filename = filename;
        this.importType = IMPORT_TYPE_AUDIOESSENCE;
    }


}
