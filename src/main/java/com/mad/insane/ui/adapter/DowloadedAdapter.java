/*
 * Shows the files the app has already saved as a RecyclerView list, with a placeholder card when
 * nothing is left. The shared models list is both the data and the state that delete and
 * onBindViewHolder change: a model of type EMPTY maps to view type 1 and any other type to view
 * type 2. Tapping a card opens the stored file in another app through getUri, and the more button
 * opens a bottom sheet built by moreActions. A long press or the sheet's delete row both reach
 * delete, which removes the Realm record, the file and the list entry, then asks the media scanner
 * to refresh.
 */
package com.mad.insane.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mad.insane.R;
import com.mad.insane.model.InstaModel;
import com.mad.insane.model.TypeCard;
import com.mad.insane.orm.DownloadedDB;
import com.mad.insane.service.InstaService;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;

public class DowloadedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Held by reference, not copied, so delete's removals and the EMPTY card it may add also show
     * in the caller's list.
     */
    private ArrayList<InstaModel> models;
    /**
     * Opened once per adapter from the default configuration and used only by delete; nothing in
     * this class closes it.
     */
    private Realm realm;

    public DowloadedAdapter(Context context, ArrayList<InstaModel> models) {
        this.context = context;
        this.models = models;
        realm = Realm.getDefaultInstance();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the EMPTY card differs; every other card type shares the file-card layout.
        switch (models.get(position).type) {
            case EMPTY:
                return 1;
            default:
                return 2;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The types come only from getItemViewType, which returns just 1 or 2, so the null at the
        // end is not reached for this adapter.
        switch (viewType) {
            case 1: {
                return new ViewHolderEmpty(LayoutInflater.
                        from(viewGroup.getContext()).
                        inflate(R.layout.item_download_empty, viewGroup, false));
            }
            case 2: {
                return new ViewHolderItem(LayoutInflater.
                        from(viewGroup.getContext()).
                        inflate(R.layout.item_download_item, viewGroup, false));
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The model is read by the holder's adapter position rather than the index i; for the
        // EMPTY card nothing else is bound, since its layout is static.
        final InstaModel model = models.get(viewHolder.getAdapterPosition());
        if (viewHolder.getItemViewType() == 1) {
            return;
         }
        if (viewHolder.getItemViewType() == 2) {
            final ViewHolderItem viewHolderItem = (ViewHolderItem) viewHolder;
            // заливка
            viewHolderItem.by.setText(model.by);
            viewHolderItem.type.setText(model.isVideo() ? context.getString(R.string.video) : context.getString(R.string.photo));
            // The date field shows the file size instead, formatted by
            // InstaService.humanReadableByteCount with the flag passed through unchanged.
            viewHolderItem.date.setText(InstaService.humanReadableByteCount(model.sizeFile, true));
            // INVISIBLE rather than GONE keeps the video badge's space reserved when the item is a
            // photo.
            viewHolderItem.video_holder.setVisibility(model.isVideo() ? View.VISIBLE : View.INVISIBLE);
            Picasso.get().load(model.photo).into(viewHolderItem.image);
            viewHolderItem.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // открыть
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The read grant lets the receiving viewer open the content Uri that getUri
                    // returns on Android 7 and later.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (model.isVideo())
                        intent.setDataAndType(getUri(context, model.path),"video/mp4");
                    else
                        intent.setDataAndType(getUri(context, model.path),"image/jpeg");
                    context.startActivity(intent);
                }
            });

            // The position is read when the button is tapped, not when the card was bound, so the
            // sheet gets the card's current slot after earlier removals.
            viewHolderItem.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // открываем еще
                    moreActions(context, model, viewHolderItem.getAdapterPosition());
                }
            });

            // удаление с длинного клика
            viewHolderItem.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new MaterialDialog.Builder(context)
                            .title(context.getString(R.string.delete_title))
                            .content(context.getString(R.string.delete_text, model.by))
                            .positiveText(R.string.yes).negativeText(R.string.cancel)
                            .negativeColor(Color.parseColor("#B3B6C0"))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // удаляем
                                    delete(model, viewHolderItem.getAdapterPosition());
                                }
                            })
                            .show();
                    // Returning true consumes the long press, so the plain click listener does not
                    // also open the file.
                    return true;
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        // Position 0 reports id 0; every other position falls back to the default from
        // RecyclerView.Adapter.
        if (position == 0)  return 0;
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Holder for the placeholder card; it only applies fonts, since onBindViewHolder binds nothing
     * to it.
     */
    private class ViewHolderEmpty extends RecyclerView.ViewHolder {
        TextView title, text;
        ViewHolderEmpty(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            title.setTypeface(getBoldTypeface(itemView.getContext()));
            text = itemView.findViewById(R.id.text);
            text.setTypeface(getRegularTypeface(itemView.getContext()));
        }
    }

    /**
     * Holder for a saved-file card; its views are looked up once here and reused on every bind.
     */
    private class ViewHolderItem extends RecyclerView.ViewHolder {
        View download;
        ImageView video_holder, image;
        TextView by, type, date;
        ViewHolderItem(View itemView) {
            super(itemView);
            download = itemView.findViewById(R.id.download);
            image = itemView.findViewById(R.id.image);
            video_holder = itemView.findViewById(R.id.video_holder);
            by = itemView.findViewById(R.id.by);
            by.setTypeface(getBoldTypeface(itemView.getContext()));
            type = itemView.findViewById(R.id.type);
            type.setTypeface(getRegularTypeface(itemView.getContext()));
            date = itemView.findViewById(R.id.date);
            date.setTypeface(getRegularTypeface(itemView.getContext()));
        }
    }

    /**
     * Builds a bottom sheet for one saved item whose rows act on it: line1 shares the file, line2
     * opens model.link, line3 deletes, line4 opens the local file and line5 sends it to the
     * Instagram app. The position is fixed when the sheet is built and handed unchanged to delete.
     */
    public void moreActions(final Context context, final InstaModel model, final int position) {
        final BottomSheetDialog sheetDialog = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.view_sheet_more, null);
        sheetDialog.setContentView(view);
        sheetDialog.show();
        TextView by = view.findViewById(R.id.by);
        TextView type = view.findViewById(R.id.type);
        ImageView image = view.findViewById(R.id.image);
        by.setTypeface(getBoldTypeface(context));
        type.setTypeface(getRegularTypeface(context));

        by.setText(model.by);
        type.setText(context.getString(model.isVideo() ? R.string.video : R.string.photo));
        Picasso.get().load(model.photo).into(image);
        view.findViewById(R.id.line1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheetDialog.dismiss();

                Intent share = new Intent(Intent.ACTION_SEND);
                // The file goes out in EXTRA_STREAM with a caption in EXTRA_TEXT; the read grant
                // lets the chosen app read the FileProvider Uri.
                share.setType(model.isVideo() ? "video/mp4" : "image/jpg");
                share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.putExtra(Intent.EXTRA_STREAM, getUri(context, model.path));
                context.startActivity(share);
            }
        });
        view.findViewById(R.id.line2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // перейти
                sheetDialog.dismiss();
                // model.link is parsed as a Uri and opened by whatever app handles ACTION_VIEW for
                // it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.link));
                context.startActivity(intent);
            }
        });
        view.findViewById(R.id.line3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // удаляем
                delete(model, position);
                // The delete uses the position captured when the sheet was opened, not one read
                // now.
                sheetDialog.dismiss();
            }
        });
        view.findViewById(R.id.line4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same viewer intent that a tap on the card builds.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (model.isVideo())
                    intent.setDataAndType(getUri(context, model.path),"video/mp4");
                else
                    intent.setDataAndType(getUri(context, model.path),"image/jpeg");
                context.startActivity(intent);
                sheetDialog.dismiss();
            }
        });
        view.findViewById(R.id.line5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createInstagramIntent(context, model);
                sheetDialog.dismiss();
            }
        });
    }

    /**
     * Removes an item in order: every DownloadedDB row whose path equals model.path (zero or
     * several), the file on disk, a media scan request, then the list entry. The database and disk
     * steps run even when position is NO_POSITION; only the list update is skipped. When the last
     * card goes, an EMPTY card is inserted at 0: with one item at position 0, removal leaves size
     * 0 and the placeholder becomes the sole entry.
     */
    private void delete(InstaModel model, int position) {
        realm.beginTransaction();
        realm.where(DownloadedDB.class).equalTo("path", model.path).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        // The boolean result is not checked, so a file that is already gone does not stop the list
        // update.
        new File(model.path).delete();
        callBroadCast(model.path);
        if (position != RecyclerView.NO_POSITION) {
            models.remove(position);
            notifyItemRemoved(position);
            if (models.isEmpty()) {
                models.add(new InstaModel(TypeCard.EMPTY));
                notifyItemInserted(0);
            }
        }
    }

    /**
     * Sends two refresh requests: scanFile on the external storage root with no MIME types and an
     * empty completion callback, and an ACTION_MEDIA_SCANNER_SCAN_FILE broadcast for the given
     * file's own Uri.
     */
    public void callBroadCast(String file) {
        MediaScannerConnection.scanFile(
                context,
                new String[]{Environment.getExternalStorageDirectory().toString()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file))));
    }

    private void createInstagramIntent(Context context, InstaModel model) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // setFlags replaces any earlier flags, leaving only the read grant.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setPackage("com.instagram.android");
        if (model.isVideo())
            shareIntent.setType("video/*");
        else
            shareIntent.setType("image/*");

        shareIntent.putExtra(Intent.EXTRA_STREAM, getUri(context, model.path));
        context.startActivity(shareIntent);
    }

    /**
     * From Android 7 on, a file Uri handed to another app throws, so the app's FileProvider serves
     * the file there.
     */
    private Uri getUri(Context context, String path) {
        File file = new File(path);
        // The authority is the package name plus ".provider", which FileProvider requires to match
        // a provider declared for the app.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file)
                : Uri.fromFile(file);
    }


    /**
     * Loads the font from assets on every call; the result is not cached, so each holder gets its
     * own Typeface object.
     */
    private Typeface getBoldTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Pridi-SemiBold.ttf");
    }

    private Typeface getRegularTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Pridi-Regular.ttf");
    }
}
