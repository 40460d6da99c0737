/*
 * Click listener that hands its fixed URL to the About36956 instance's openUrl each time the view
 * is clicked.
 */
package com.mivorio.dev94720.app367480;

import android.view.View;

final class AboutLinkListener
        implements View.OnClickListener
{
    final String url;
    final About36956 about;

    AboutLinkListener(About36956 about, String url)
    {
        this.about = about;
        this.url = url;
    }

    @Override
    public final void onClick(View view)
    {
        this.about.openUrl(this.url);
    }
}
