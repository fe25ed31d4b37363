/*
 * Adds to the shared preview components adapter so that the description row, view type 100, shows
 * the current template's description. Every other row type is bound by the superclass.
 * setSessionTemplate stores the template and calls notifyDataSetChanged so visible rows bind again
 * against it.
 */
package com.norlato.pt.ui.session.freestyle;

import android.support.v7.widget.RecyclerView;

import com.norlato.api.domain.session.SessionTemplate;
import com.norlato.pt.ui.session.SessionDescriptionView;
import com.norlato.pt.ui.session.SessionPreviewComponentsAdapter;

class FreestyleComponentsAdapter extends SessionPreviewComponentsAdapter {

    private SessionTemplate template;

    public void setSessionTemplate(SessionTemplate template) {
        this.template = template;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (getItemViewType(position)) {

            // Description item
            case 100:
                // Until a template is set, the description view is left as it is and no null
                // template is dereferenced.
                if (template != null) {
                    ((SessionDescriptionView) holder.itemView).setDescription(template.getDescription());
                }
                break;

            default:
                super.onBindViewHolder(holder, position);
                break;
        }
    }
}
