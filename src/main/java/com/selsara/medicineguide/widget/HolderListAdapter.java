package com.selsara.medicineguide.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

/**
 * A list adapter whose rows keep a holder of type H: an inner class of the adapter subclass whose
 * fields are the row's views with ids of the same names (field `title` is @id/title). Fields marked
 * {@link Clickable} call {@link #onItemViewClick} when clicked, as does a click on the whole row
 * when the adapter is the list's OnItemClickListener.
 */
public abstract class HolderListAdapter<H, T> extends BaseAdapter implements AdapterView.OnItemClickListener {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Clickable {
    }

    private List<T> dataList;
    private final Class<H> holderClass;

    public HolderListAdapter(List<T> dataList, Class<H> holderClass) {
        this.dataList = dataList;
        this.holderClass = holderClass;
    }

    protected abstract View onCreateItemView(ViewGroup parent);

    protected void onInitItemView(View itemView, H holder) {
    }

    protected abstract void onFillItemView(int position, View itemView, H holder, T item);

    protected void onItemViewClick(View view, int position, T item) {
    }

    public void setDataList(List<T> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public void addDataList(List<T> dataList) {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row;
        if (convertView == null) {
            convertView = onCreateItemView(parent);
            row = new Row(convertView);
            convertView.setTag(row);
            onInitItemView(convertView, row.holder);
        } else {
            row = (Row) convertView.getTag();
        }
        row.position = position;
        onFillItemView(position, convertView, row.holder, getItem(position));
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int index = position;
        if (parent instanceof android.widget.ListView) {
            index -= ((android.widget.ListView) parent).getHeaderViewsCount();
        }
        // Header and footer rows have no item.
        if (index >= 0 && index < getCount()) {
            onItemViewClick(view, index, getItem(index));
        }
    }

    /** The holder of one row view and the position that row shows now. */
    private final class Row implements View.OnClickListener {
        final H holder;
        int position;

        Row(View itemView) {
            try {
                // An inner holder class takes the adapter as its enclosing instance.
                Constructor<?> constructor = holderClass.getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                holder = holderClass.cast(constructor.getParameterTypes().length == 0
                        ? constructor.newInstance() : constructor.newInstance(HolderListAdapter.this));
                String packageName = itemView.getContext().getPackageName();
                for (Field field : holderClass.getDeclaredFields()) {
                    if (field.isSynthetic()) {
                        continue;
                    }
                    int id = itemView.getResources().getIdentifier(field.getName(), "id", packageName);
                    View view = itemView.findViewById(id);
                    if (view == null) {
                        throw new IllegalStateException("No view @id/" + field.getName() + " in the row of " + holderClass.getName());
                    }
                    field.setAccessible(true);
                    field.set(holder, view);
                    if (field.isAnnotationPresent(Clickable.class)) {
                        view.setOnClickListener(this);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot bind " + holderClass.getName(), e);
            }
        }

        @Override
        public void onClick(View view) {
            onItemViewClick(view, position, getItem(position));
        }
    }
}
