/*
 * Inflates one photo-document list item and keeps its image, comment, detail texts, tag flow
 * layout, document state icon and container, reminder flag and triangle image, so a list adapter
 * can bind a document row without more lookups. The constructor inflates against the parent
 * without attaching and then sets every field in prepare.
 */
package net.jalraro.eorder2.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;

import org.apmem.tools.layouts.FlowLayout;

public class PhotoDocumentItemViewHolder {



    public
    AdvancedImageView imageView;

    public AdvancedTextView comment;

    public AdvancedTextView documentDetails;

    public AdvancedTextView clientNameOrDate;

    public AdvancedTextView salesPointAddressOrType;

    public FlowLayout tagsContainer;

    public AdvancedImageView documentState;

    public FrameLayout documentStateContainer;

    public View reminderFlag;

    public AdvancedImageView triangle;

    public FrameLayout main;

    /**
     * The cast needs the root of ll_v3_image_document_list_item to be a FrameLayout. With
     * attachToRoot false, inflate returns that root and not parent.
     */
    public PhotoDocumentItemViewHolder(Context ctx, ViewGroup parent){
        main = (android.widget.FrameLayout) LayoutInflater.from(ctx).inflate(R.layout.ll_v3_image_document_list_item, parent, false);
        prepare(main);
    }

    private void prepare(View v){
        imageView = (AdvancedImageView) v.findViewById(R.id.iv_image);

        comment = (AdvancedTextView) v.findViewById(R.id.atv_comment);

        // tagsContainer uses the FlowLayout class from the org.apmem library, so the view at this
        // id must be of that class for the cast to work.
        tagsContainer = (FlowLayout) v.findViewById(R.id.fl_tags_container);

        documentDetails = (AdvancedTextView) v.findViewById(R.id.atv_document_details_1);

        clientNameOrDate = (AdvancedTextView) v.findViewById(R.id.atv_client_name);

        salesPointAddressOrType = (AdvancedTextView) v.findViewById(R.id.atv_sales_point_address);

        documentState = (AdvancedImageView) v.findViewById(R.id.aiv_document_state);

        documentStateContainer = (FrameLayout) v.findViewById(R.id.fl_document_state_container);

        // reminderFlag stays an untyped View, so only generic View calls, such as changing
        // visibility, are available on it.
        reminderFlag= v.findViewById(R.id.reminder_flag);

        triangle = (AdvancedImageView) v.findViewById(R.id.triangle);
    }
}
