/*
 * Loads a session background into an ImageView with Picasso and skips the reload when the same URL
 * is bound again. The three bind overloads each pick a URL from a full session, a descriptor or a
 * shell. They store that URL and a bound flag, then hand off to loadImage. loadImage shows the URL
 * if there is one, else the fallback color, else a bundled default drawable. A null model resets
 * the view to transparent and clears the flag, so the next non-null bind always loads.
 */
package com.norlato.pt.ui.session;

import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.norlato.api.domain.Color;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.api.domain.session.shell.SessionShell;
import com.norlato.pt.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Objects;

public class SessionBackgroundLoader
{
    private final ImageView imageView;
    /**
     * The URL of the last load that was started; the next bind compares against it to skip an
     * identical load.
     */
    private String imageUrl;
    /**
     * Shown in place of an image when the chosen URL is null or blank; only the session and
     * descriptor overloads set it.
     */
    private Color fallbackColor;
    /**
     * False before the first load and after a null bind; it forces a load even when the new URL
     * equals the stored one, for example when both are null.
     */
    private boolean bound;

    public SessionBackgroundLoader(ImageView imageView)
    {
        this.imageView = imageView;
    }

    public void bind(Session session, OnImageLoadedListener listener)
    {
        // A loader built with a null ImageView turns every bind into a no-op.
        if (imageView == null)
        {
            return;
        }

        if (session == null)
        {
            imageUrl = null;
            bound = false;
            // Cancels any pending Picasso request so that a late result cannot overwrite the
            // cleared view.
            Picasso.get().cancelRequest(imageView);
            imageView.setImageDrawable(null);
            imageView.setBackgroundColor(ContextCompat.getColor(imageView.getContext(), R.color.transparent));
        }
        else
        {
            String url = session.getBackgroundImageUrl();
            // A whitespace-only background URL counts as missing, and the main image URL is used
            // instead.
            if (url == null || url.trim().length() == 0)
            {
                url = session.getImageUrl();
            }

            fallbackColor = session.getBackgroundColor();
            // A reload happens only on the first bind or when the URL changes; a repeat bind with
            // the same URL returns without calling the listener.
            if (!bound || !Objects.equals(imageUrl, url))
            {
                bound = true;
                imageUrl = url;
                loadImage(listener);
            }
        }
    }

    public void bind(SessionDescriptor descriptor, OnImageLoadedListener listener)
    {
        if (imageView == null)
        {
            return;
        }

        if (descriptor == null)
        {
            imageUrl = null;
            bound = false;
            Picasso.get().cancelRequest(imageView);
            imageView.setImageDrawable(null);
            imageView.setBackgroundColor(ContextCompat.getColor(imageView.getContext(), R.color.transparent));
        }
        else
        {
            String url = descriptor.getBackgroundImageUrl();
            if (url == null || url.trim().length() == 0)
            {
                url = descriptor.getImageUrl();
            }

            fallbackColor = descriptor.getBackgroundColor();
            if (!bound || !Objects.equals(imageUrl, url))
            {
                bound = true;
                imageUrl = url;
                loadImage(listener);
            }
            else
            {
                // Unlike the session overload, a repeat descriptor bind with an unchanged URL
                // still reports completion at once.
                listener.onLoaded();
            }
        }
    }

    public void bind(SessionShell sessionShell, OnImageLoadedListener listener)
    {
        if (imageView == null)
        {
            return;
        }

        if (sessionShell == null)
        {
            imageUrl = null;
            bound = false;
            Picasso.get().cancelRequest(imageView);
            imageView.setImageDrawable(null);
            imageView.setBackgroundColor(ContextCompat.getColor(imageView.getContext(), R.color.transparent));
        }
        else
        {
            // A shell offers only its main image URL, with no background URL to prefer.
            String url = sessionShell.getImageUrl();

            if (!bound || !Objects.equals(imageUrl, url))
            {
                bound = true;
                imageUrl = url;
                loadImage(listener);
            }
        }
    }

    private void loadImage(@Nullable OnImageLoadedListener listener)
    {
        // With a null or whitespace-only URL, the view shows the fallback color if there is one
        // and otherwise the default drawable; no network load is made.
        if (imageUrl == null || imageUrl.trim().length() <= 0)
        {
            if (fallbackColor != null)
            {
                Picasso.get().cancelRequest(imageView);
                imageView.setImageDrawable(null);
                // The color and the listener call are posted to the view's queue instead of
                // running inline, so onLoaded arrives after bind has returned.
                imageView.post(() -> {
                    imageView.setBackground(new ColorDrawable(fallbackColor.getColorInt()));
                    if (listener != null)
                    {
                        listener.onLoaded();
                    }
                });
            }
            else
            {
                // With no URL and no color, the bundled default background is scaled to cover the
                // view.
                Picasso.get().load(R.drawable.default_session_background)
                        .centerCrop()
                        .fit()
                        .into(imageView, new Callback()
                        {
                            @Override
                            public void onSuccess()
                            {
                                if (listener != null)
                                {
                                    listener.onLoaded();
                                }
                            }

                            @Override
                            public void onError(Exception e)
                            {
                                // A failed load still reports completion, so the listener signals
                                // that loading has finished, not that it succeeded.
                                if (listener != null)
                                {
                                    listener.onLoaded();
                                }
                            }
                        });
            }

            return;
        }

        final RequestCreator creator = Picasso.get().load(imageUrl);
        // centerCrop with fit scales the image to cover the view's measured size and crops the
        // overflow; fit holds the request until the view has been measured.
        creator.centerCrop().fit();
        creator.into(imageView, new Callback()
        {
            @Override
            public void onSuccess()
            {
                if (listener != null)
                {
                    listener.onLoaded();
                }
            }

            @Override
            public void onError(Exception e)
            {
                if (listener != null)
                {
                    listener.onLoaded();
                }
            }
        });
    }

    /**
     * Called when the background is in place, whether it came from the image, the fallback color
     * or the default drawable, and also after a failed load.
     */
    public interface OnImageLoadedListener
    {
        void onLoaded();
    }
}
