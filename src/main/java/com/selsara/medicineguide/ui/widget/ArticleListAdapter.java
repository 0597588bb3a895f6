/*
 * Binds Article items to item_article rows for HolderListAdapter. Each row shows an optional
 * cover, a media marker, up to three image thumbnails loaded by Picasso from a resource host with
 * a thumbnail size in the query, the counts and a creation date. Tapping a row opens the article's
 * site page in WebActivity. The year used to format dates is taken once, when the adapter is
 * built.
 */
package com.selsara.medicineguide.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.ui.WebActivity;
import com.selsara.medicineguide.vo.Article;
import com.selsara.medicineguide.widget.HolderListAdapter;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ArticleListAdapter extends HolderListAdapter<ArticleListAdapter.Holder, Article> {
    private Context context;
    private int currentYear;

    public ArticleListAdapter(Context context, List<Article> dataList) {
        super(dataList, Holder.class);
        this.context = context;
        // Fixed at construction, so an adapter kept alive into a new year still compares against
        // the old year.
        this.currentYear = Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    protected View onCreateItemView(ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_article, parent, false);
    }

    @Override
    protected void onFillItemView(int index, View view, Holder holder, Article data) {
        // A null cover hides the cover view so the row takes no space for it.
        if (data.getCover() != null) {
            holder.cover.setVisibility(View.VISIBLE);
            Picasso.get().load("http://res.placeholder.example/" + data.getCover() + "?imageMogr2/thumbnail/200x120!").placeholder(R.drawable.img_holder).into(holder.cover);
        } else {
            holder.cover.setVisibility(View.GONE);
        }
        if (data.getMedia() != null) {
            holder.media.setVisibility(View.VISIBLE);
        } else {
            holder.media.setVisibility(View.GONE);
        }
        holder.title.setText(data.getTitle());
        if (data.getImages().length > 0) {
            holder.images.setVisibility(View.VISIBLE);
            // One image gets a larger 400x240 thumbnail; two or three images each get 200x120.
            boolean isSinglePicture = data.getImages().length == 1;
            // The images group must have at least three ImageView children, one for each slot
            // tried here.
            for (int i = 0; i < 3; i++) {
                ImageView image = (ImageView) holder.images.getChildAt(i);
                if (data.getImages().length > i) {
                    image.setVisibility(View.VISIBLE);
                    Picasso.get().load("http://res.placeholder.example/" + data.getImages()[i] + "?imageMogr2/thumbnail/" + (isSinglePicture ? "400x240!" : "200x120!")).placeholder(R.drawable.img_holder).into(image);
                } else
                    image.setVisibility(isSinglePicture ? View.GONE : View.INVISIBLE);
            }
        } else {
            holder.images.setVisibility(View.GONE);
        }
        holder.viewNumber.setText(String.valueOf(data.getViewNumber()));
        holder.praiseNumber.setText(String.valueOf(data.getPraiseNumber()));
        holder.commentNumber.setText(String.valueOf(data.getCommentNumber()));
        // Date.getYear counts from 1900, so 1900 is added to compare with the calendar year; dates
        // from earlier years show year, month and day, while dates from this year show month and
        // day only.
        if (data.getCreateTime().getYear() + 1900 < currentYear)
            holder.createTime.setText(String.format(Locale.CHINESE, "发布时间：%1$tY年%1$tm月%1$te日", data.getCreateTime()));
        else
            holder.createTime.setText(String.format(Locale.CHINESE, "发布时间：%1$tm月%1$te日", data.getCreateTime()));
    }

    @Override
    protected void onItemViewClick(View view, int index, Article data) {
        // Opens the article's path, for example id 7 opens "/articles/7" on the site host.
        WebActivity.open(context, "/articles/" + data.getId());
    }

    /**
     * View references for one row, filled by HolderListAdapter from the Holder class given to its
     * constructor.
     */
    final class Holder {
        ImageView cover;
        View media;
        TextView title;
        ViewGroup images;
        TextView viewNumber;
        TextView praiseNumber;
        TextView commentNumber;
        TextView createTime;
    }
}
