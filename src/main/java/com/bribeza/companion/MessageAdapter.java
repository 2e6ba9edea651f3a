/*
 * Binds a list of ChatController.Msg entries to a list view, choosing one of two row layouts by
 * whether the message role is "user". getView inflates or reuses a row, keeps its text and meta
 * views in a Holder stored as the row tag, and draws the avatar path saved in Prefs as a circle.
 * User text is set as is; other messages are rendered as Markdown, get a trailing cursor while
 * streaming, and pass the message to the OnLongPress callback on long press.
 */
package com.bribeza.companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 对话列表适配器。AI 消息和用户消息气泡样式不同，所以 viewTypeCount=2。
 */
public class MessageAdapter extends BaseAdapter {

    /**
     * Gets the message of a long-pressed non-user row; the adapter may be built with null, which
     * disables the callback.
     */
    public interface OnLongPress {
        void onLongPress(ChatController.Msg m);
    }

    private final Context ctx;
    private final LayoutInflater inflater;
    /**
     * Held by reference, so rows reflect whatever the owner puts in this list; the owner must call
     * notifyDataSetChanged after changing it.
     */
    private final List<ChatController.Msg> data;
    private final OnLongPress longPress;

    MessageAdapter(Context ctx, List<ChatController.Msg> data, OnLongPress longPress) {
        this.ctx = ctx;
        this.inflater = LayoutInflater.from(ctx);
        this.data = data;
        this.longPress = longPress;
    }

    @Override public int getCount() { return data.size(); }
    @Override public Object getItem(int p) { return data.get(p); }
    /**
     * Uses the position as the id, so ids do not follow a message if the list is reordered.
     */
    @Override public long getItemId(int p) { return p; }

    @Override public int getViewTypeCount() { return 2; }
    /**
     * Type 0 is a user row and 1 any other role; this keeps recycled rows from crossing layouts,
     * so a reused convertView always has the layout getView would inflate for it.
     */
    @Override public int getItemViewType(int p) {
        return "user".equals(data.get(p).role) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatController.Msg m = data.get(position);
        boolean isUser = "user".equals(m.role);

        View v = convertView;
        Holder h;
        // A fresh row looks up its views once and stores them in the Holder tag; a reused row
        // reads them back from the tag.
        if (v == null) {
            int layoutRes = isUser ? R.layout.item_msg_user : R.layout.item_msg_ai;
            v = inflater.inflate(layoutRes, parent, false);
            h = new Holder();
            h.text = v.findViewById(R.id.msgText);
            h.meta = v.findViewById(R.id.msgMeta);
            v.setTag(h);
        } else {
            h = (Holder) v.getTag();
        }

        // 头像（布局中可能没有头像控件）
        ImageView ua = v.findViewById(R.id.userAvatar);
        // Decodes the avatar file on every bind; if the path is empty or the file does not decode,
        // the layout's own image stays.
        if (isUser && ua != null) {
            String uap = new Prefs(ctx).userAvatar();
            if (uap != null && uap.length() > 0) {
                Bitmap bm = BitmapFactory.decodeFile(uap);
                if (bm != null) {
                    ua.setImageTintList(null);
                    ua.clearColorFilter();
                    ua.setPadding(0, 0, 0, 0);
                    // Crops to the smaller side, e.g. 300x200 gives a 200x200 output and a circle
                    // of radius 100 at (100,100); the shader has no matrix, so the top-left square
                    // of the source is what is kept.
                    int s = Math.min(bm.getWidth(), bm.getHeight());
                    Bitmap o = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
                    android.graphics.Canvas c = new android.graphics.Canvas(o);
                    android.graphics.Paint pt = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                    pt.setShader(new android.graphics.BitmapShader(bm,
                            android.graphics.Shader.TileMode.CLAMP,
                            android.graphics.Shader.TileMode.CLAMP));
                    float r = s / 2f;
                    c.drawCircle(r, r, r, pt);
                    ua.setImageBitmap(o);
                }
            }
        }
        // Same circular crop as the user avatar, using the AI avatar path instead.
        if (!isUser) {
            ImageView aa = v.findViewById(R.id.aiAvatar);
            if (aa != null) {
                String aip = new Prefs(ctx).aiAvatar();
                if (aip != null && aip.length() > 0) {
                    Bitmap bm = BitmapFactory.decodeFile(aip);
                    if (bm != null) {
                        aa.setImageTintList(null);
                        aa.clearColorFilter();
                        aa.setPadding(0, 0, 0, 0);
                        int s = Math.min(bm.getWidth(), bm.getHeight());
                        Bitmap o = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
                        android.graphics.Canvas c = new android.graphics.Canvas(o);
                        android.graphics.Paint pt = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                        pt.setShader(new android.graphics.BitmapShader(bm,
                                android.graphics.Shader.TileMode.CLAMP,
                                android.graphics.Shader.TileMode.CLAMP));
                        float r = s / 2f;
                        c.drawCircle(r, r, r, pt);
                        aa.setImageBitmap(o);
                    }
                }
            }
        }

        if (isUser) {
            h.text.setText(m.content);
        } else {
            // AI 消息 Markdown 渲染
            CharSequence rendered = Markdown.render(m.content == null ? "" : m.content);
            // While a reply is still streaming, a block cursor is appended after the rendered text
            // so the row shows the reply is unfinished.
            if (m.streaming) {
                android.text.SpannableStringBuilder sb =
                        new android.text.SpannableStringBuilder(rendered);
                sb.append("▍");
                rendered = sb;
            }
            h.text.setText(rendered);

            // 长按回调
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    if (longPress != null) longPress.onLongPress(m);
                    return true;
                }
            });
        }

        // meta 为空时隐藏
        if (h.meta != null) {
            // An empty or null meta hides the view with GONE so it takes no space; a recycled row
            // is reset here either way.
            boolean hasMeta = m.meta != null && m.meta.length() > 0;
            h.meta.setVisibility(hasMeta ? View.VISIBLE : View.GONE);
            if (hasMeta) h.meta.setText(m.meta);
        }
        return v;
    }

    /**
     * Caches the two text views so each bind avoids their findViewById lookups.
     */
    private static class Holder {
        TextView text;
        TextView meta;
    }
}
