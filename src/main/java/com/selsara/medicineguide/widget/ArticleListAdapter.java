/*
 * Renders each article row: it shows a small preview, a wide cover or a grid of every
 * illustration, chosen by the illustration model, along with counts, a delete button and a publish
 * date. The base adapter builds rows with onCreateItemView, binds them through onFillItemView with
 * a Holder, and routes taps to onItemViewClick. Whether a delete listener is present decides if
 * the delete button shows, so setting one rebinds every row. Two image inflaters, each with its
 * own cache subdirectory and pixel size, split the loading work: one serves previews and grid
 * cells, the other serves covers.
 */
package com.selsara.medicineguide.widget;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsara.medicineguide.R;
import com.selsara.medicineguide.tool.QiniuExtraImageInflater;
import com.selsara.medicineguide.ui.ArticleActivity;
import com.selsara.medicineguide.utils.DimenUtils;
import com.selsara.medicineguide.vo.Article;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ArticleListAdapter extends HolderListAdapter<ArticleListAdapter.Holder, Article> {
    private final Context context;
    /**
     * Target size is 120x80 dp converted to pixels. Previews and grid cells both use this
     * inflater.
     */
    private final QiniuExtraImageInflater previewImageInflater;
    /**
     * Target size is 640x360 dp in pixels, cached apart from previews.
     */
    private final QiniuExtraImageInflater coverImageInflater;
    private OnDeleteListener onDeleteListener;
    /**
     * Holds the value from Date.getYear(), which counts years since 1900. It is compared with the
     * same call on each creation time, so the offset cancels out.
     */
    private int year;

    public ArticleListAdapter(Context context, List<Article> data) {
        // Holder.class tells the base adapter which holder type to build for each row.
        super(data, Holder.class);
        this.context = context;
        this.previewImageInflater = new QiniuExtraImageInflater(true, new File(context.getCacheDir(), "article_preview"), DimenUtils.dp2px(context, 120), DimenUtils.dp2px(context, 80));
        this.coverImageInflater = new QiniuExtraImageInflater(true, new File(context.getCacheDir(), "article_cover"), DimenUtils.dp2px(context, 640), DimenUtils.dp2px(context, 360));
        this.year = new Date().getYear();
    }

    public ArticleListAdapter(Context context, List<Article> data, OnDeleteListener onDeleteListener) {
        this(context, data);
        this.onDeleteListener = onDeleteListener;
    }

    @Override
    protected View onCreateItemView(ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_article, parent, false);
    }

    @Override
    protected void onFillItemView(int position, View convertView, Holder holder, Article item) {
        // Each branch sets visibility both ways on every bind. A reused row would otherwise keep
        // the previous article's preview.
        if (item.getIllustrationModel() == 1 && item.getIllustrationList().size() > 0) {
            holder.preview.setVisibility(View.VISIBLE);
            previewImageInflater.inflate(holder.preview, item.getIllustrationList().get(0).getImageName());
        } else {
            holder.preview.setVisibility(View.GONE);
        }
        if (item.getMediaType() > 0) {
            holder.media.setVisibility(View.VISIBLE);
        } else {
            holder.media.setVisibility(View.GONE);
        }
        holder.title.setText(item.getTitle());
        // Model 3 lays out one cell per illustration. An empty list hides the grid, just as the
        // other models fall back to hidden.
        if (item.getIllustrationModel() == 3 && item.getIllustrationList().size() > 0) {
            holder.group.setVisibility(View.VISIBLE);
            // Cells from the article this row last showed must go first, or the new cells would be
            // appended after them.
            holder.group.removeAllViews();
            int i = 0;
            for (; i < item.getIllustrationList().size(); ++i) {
                ImageView imageView = new ImageView(context, 3.0f, 2.0f);
                imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                // Weight 1 with width 0 shares the row width equally among the cells.
                layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1.0f);
                layoutParams.width = 0;
                // Index 1 of each group of three is the middle cell, and only it gets side
                // margins, which puts a gap on both sides of it.
                if (i % 3 == 1) {
                    layoutParams.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.spacing_smaller);
                    layoutParams.rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.spacing_smaller);
                }
                // Indices 3 and up start at the second row of three, so only those cells get a top
                // gap.
                if (i > 2) {
                    layoutParams.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.spacing_smaller);
                }
                holder.group.addView(imageView, layoutParams);
                previewImageInflater.inflate(imageView, item.getIllustrationList().get(i).getImageName());
            }
            // Pad the last row with empty cells so every image keeps a third of the width
            if (i % 3 != 0) {
                // With one image left over (for example, 4 images leaves i%3 == 1), two blanks
                // fill the row, and the first takes the middle cell's margins. With two left over
                // (5 images), only the plain blank below is added.
                if (i % 3 == 1) {
                    TextView textView = new TextView(context);
                    GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                    layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1.0f);
                    layoutParams.width = 0;
                    layoutParams.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.spacing_smaller);
                    layoutParams.rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.spacing_smaller);
                    holder.group.addView(textView, layoutParams);
                }
                TextView textView = new TextView(context);
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1.0f);
                layoutParams.width = 0;
                holder.group.addView(textView, layoutParams);
            }
        } else {
            holder.group.setVisibility(View.GONE);
        }
        if (item.getIllustrationModel() == 2 && item.getIllustrationList().size() > 0) {
            holder.cover.setVisibility(View.VISIBLE);
            coverImageInflater.inflate(holder.cover, item.getIllustrationList().get(0).getImageName());
        } else {
            holder.cover.setVisibility(View.GONE);
        }
        holder.views.setText(String.valueOf(item.getViewNumber()));
        holder.comment.setText(String.valueOf(item.getCommentNumber()));
        // The delete button appears only when a listener exists. The position is stored as the
        // view's tag.
        if (onDeleteListener != null) {
            holder.delete.setVisibility(View.VISIBLE);
            holder.delete.setTag(position);
        } else {
            holder.delete.setVisibility(View.GONE);
        }
        // Articles from an earlier year show the year, month and day. Those from the current year
        // show only the month and day, the day without a leading zero.
        if (item.getCreateTime().getYear() < year) {
            holder.createTime.setText(String.format("发布时间：%1$tY年%1$tm月%1$te日", item.getCreateTime()));
        } else {
            holder.createTime.setText(String.format("发布时间：%1$tm月%1$te日", item.getCreateTime()));
        }
    }

    @Override
    protected void onItemViewClick(View v, int position, Article item) {
        // Taps on the delete view go to the listener. Any other tap the base adapter reports, such
        // as on the media view, opens the article by its id.
        if (v.getId() == R.id.delete) {
            onDeleteListener.onDelete(item);
        } else {
            ArticleActivity.openWith(context, item.getId());
        }
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
        // Rebinding makes every row show or hide its delete button to match the new listener.
        this.notifyDataSetChanged();
    }

    public interface OnDeleteListener {
        public void onDelete(final Article article);
    }

    final class Holder {
        TextView title;
        ViewGroup group;
        ImageView preview, cover;
        @HolderListAdapter.Clickable
        View media;
        @HolderListAdapter.Clickable
        View delete;
        TextView views, comment;
        TextView createTime;
    }
}
