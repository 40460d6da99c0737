/*
 * Runnable that calls AudioService.resumePlayback, so that a resume can be posted to a handler.
 */
package com.mivorio.dev94720.app367480;

final class ResumeTask
        implements Runnable
{
    final AudioService service;

    ResumeTask(AudioService service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        this.service.resumePlayback();
    }
}
