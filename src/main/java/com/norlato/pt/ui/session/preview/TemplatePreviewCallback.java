/*
 * On a successful session-descriptor task, runs the base callback's success handling and then has
 * the enclosing activity show the template preview.
 */
package com.norlato.pt.ui.session.preview;

import android.support.annotation.NonNull;

import com.norlato.api.domain.session.SessionDescriptor;

class TemplatePreviewCallback extends SessionPreviewActivity.SessionTaskCallback<SessionDescriptor>
{
	final SessionPreviewActivity activity;

	TemplatePreviewCallback(@NonNull SessionPreviewActivity activity)
	{
		activity.super();
		this.activity = activity;
	}

	@Override
	protected void onSuccess(@NonNull SessionDescriptor result)
	{
		super.onSuccess(result);

		activity.showTemplatePreview(result);
	}
}
