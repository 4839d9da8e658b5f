/*
 * Drives the main list: position 0 is a header with a link field, below it are the posts the user
 * has checked, and an EMPTY placeholder stands in when no posts remain. Typing text that contains
 * instagram.com/ swaps the open-app button for a check button; checking runs
 * InstaService.getModelAndSave on a worker thread and posts the result back to the main thread,
 * where the new models go in right after the header. Each post card can be downloaded through
 * DownloadFileAsyncTask, which shows progress and removes the card on success, or deleted with a
 * long press, which also drops its CopyDB rows from Realm. The header must stay at index 0 for
 * these index rules to hold.
 */
package com.mad.insane.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.mad.insane.R;
import com.mad.insane.model.InstaModel;
import com.mad.insane.model.TypeCard;
import com.mad.insane.orm.CopyDB;
import com.mad.insane.service.DownloadFileAsyncTask;
import com.mad.insane.service.InstaService;
import com.mad.insane.service.ProgressListener;
import com.mad.insane.utils.Utils;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LinksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Size of the RecyclerView in pixels; only y is read, to size the placeholder card.
     */
    private PointF sizeRV;
    private Realm realm;

    /**
     * Held by reference and changed in place by the check, download and delete paths, so the
     * caller's list sees the same changes.
     */
    private ArrayList<InstaModel> models;
    public LinksAdapter(Context context, PointF size, ArrayList<InstaModel> models) {
        this.context = context;
        this.sizeRV = size;
        this.models = models;
        realm = Realm.getDefaultInstance();
    }

    /**
     * Starts the launcher activity of the given package. getLaunchIntentForPackage returns null
     * for a package with no launch intent, and the resulting exception, like any failure to start,
     * is caught and only printed.
     */
    public static void openApp(Context context, String packageName) {
        try
        {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // HEADER maps to 0, EMPTY to 1 and every other type to 2; onCreateViewHolder and
        // onBindViewHolder test these numbers directly.
        switch (models.get(position).type) {
            case HEADER:
                return 0;
            case EMPTY:
                return 1;
            default:
                return 2;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The types come only from getItemViewType, which returns just 0, 1 or 2, so the null at
        // the end is not reached for this adapter.
        switch (viewType) {
            case 0: {
                return new ViewHolderHeader(LayoutInflater.
                        from(viewGroup.getContext()).
                        inflate(R.layout.item_header, viewGroup, false));
            }
            case 1: {
                return new ViewHolderEmpty(LayoutInflater.
                        from(viewGroup.getContext()).
                        inflate(R.layout.item_empty, viewGroup, false));
            }
            case 2: {
                return new ViewHolderItem(LayoutInflater.
                        from(viewGroup.getContext()).
                        inflate(R.layout.item_item, viewGroup, false));
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // Read by the holder's adapter position; for view type 1 nothing is bound, so the
        // placeholder keeps its layout as inflated.
        final InstaModel model = models.get(viewHolder.getAdapterPosition());
        if (viewHolder.getItemViewType() == 0) {
            // хэдер
            final ViewHolderHeader viewHolderHeader = (ViewHolderHeader) viewHolder;

            // открываем инстаграм
            viewHolderHeader.openInsta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openApp(context, "com.instagram.android");
                }
            });
            // обрабатываем ссылку
            viewHolderHeader.checkLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // прячем клавиатуру
                    InputMethodManager inputManager = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(viewHolderHeader.input.getWindowToken(), 0);
                    // The spinner replaces the button text and the button is disabled, so a second
                    // check cannot start while one is running.
                    viewHolderHeader.progressBar.setVisibility(View.VISIBLE);
                    viewHolderHeader.checkLink.setEnabled(false);
                    viewHolderHeader.checkLink.setText(null);
                    new Thread(new Runnable() {
                        public void run() {
                            // getModelAndSave runs on this worker thread, off the main thread,
                            // with the field's text read here. The local list shadows the adapter
                            // field, which is why the field is reached through LinksAdapter.this
                            // below.
                            final List<InstaModel> models = InstaService.getModelAndSave(context,
                                    viewHolderHeader.input.getText().toString(), true);
                            // The result is posted to the main looper because views and the
                            // adapter's list are only changed there.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null or empty result leaves the list and the typed text as
                                    // they were; only the spinner and the button are reset.
                                    if (models != null && (! models.isEmpty())) {
                                        // ошибок нет
                                        viewHolderHeader.input.setError(null);
                                        // When present, the EMPTY card is the last entry; it is
                                        // dropped before the new posts go in at index 1, just
                                        // after the header. For example, [header, EMPTY] with two
                                        // results a and b becomes [header, a, b], and [header, c]
                                        // becomes [header, a, b, c].
                                        if (LinksAdapter.this.models.get(LinksAdapter.this.models.size() - 1).type == TypeCard.EMPTY) {
                                            // если есть empty карта удаляем
                                            LinksAdapter.this.models.remove(LinksAdapter.this.models.size() - 1);
                                            // если есть копии, добавляем
                                            LinksAdapter.this.models.addAll(1, models);
                                            notifyDataSetChanged();
                                        } else {
                                            // если нет empty то и действовать будем иначе
                                            LinksAdapter.this.models.addAll(1, models);
                                            notifyDataSetChanged();
                                        }
                                        viewHolderHeader.input.getText().clear();
                                    }
                                    viewHolderHeader.progressBar.setVisibility(View.GONE);
                                    viewHolderHeader.checkLink.setEnabled(true);
                                    viewHolderHeader.checkLink.setText(R.string.check_link);
                                }
                            });
                        }
                    }).start();
                }
            });
            viewHolderHeader.input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Shown while the field holds any text.
                    viewHolderHeader.clearText.setVisibility(charSequence.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Any text containing instagram.com/ counts as a link; for anything else,
                    // empty text included, the open-app button shows instead of the check button.
                    if (editable.toString().contains("instagram.com/")) {
                        viewHolderHeader.checkLink.setVisibility(View.VISIBLE);
                        viewHolderHeader.openInsta.setVisibility(View.GONE);
                    } else {
                        viewHolderHeader.checkLink.setVisibility(View.GONE);
                        viewHolderHeader.openInsta.setVisibility(View.VISIBLE);
                    }
                }
            });
            // убираем текст
            viewHolderHeader.clearText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewHolderHeader.input.getText().clear();
                }
            });
        } else if (viewHolder.getItemViewType() == 2) {
            // если это обычная копия
            final ViewHolderItem viewHolderItem = (ViewHolderItem) viewHolder;
            // заливка
            viewHolderItem.progress.setVisibility(View.INVISIBLE);
            viewHolderItem.download.setVisibility(View.VISIBLE);
            viewHolderItem.progress.setProgress(0);
            viewHolderItem.by.setText(model.by);
            viewHolderItem.type.setText(model.isVideo() ? context.getString(R.string.video) : context.getString(R.string.photo));
            // The pattern comes from a string resource and the locale from the device; dateMillis
            // is read as milliseconds since the epoch.
            SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.data_pattern), Locale.getDefault());
            viewHolderItem.date.setText(sdf.format(new Date(model.dateMillis)));
            viewHolderItem.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewHolderItem.progress.setVisibility(View.VISIBLE);
                    viewHolderItem.download.setVisibility(View.INVISIBLE);
                    // Progress is written into this holder, whose donut has a maximum of 100, set
                    // in ViewHolderItem.
                    new DownloadFileAsyncTask(context, new ProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            viewHolderItem.progress.setProgress(progress);
                        }
                        @Override
                        public void onSuccess() {
                            // скачанная карта убирается из списка
                            int position = models.indexOf(model);
                            if (position != -1) {
                                models.remove(position);
                                notifyItemRemoved(position);
                                // As after a delete: only the header left gets the EMPTY card.
                                if (models.size() == 1) {
                                    models.add(new InstaModel(TypeCard.EMPTY));
                                    notifyItemInserted(1);
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            // The download button comes back, so the item can be tried again.
                            viewHolderItem.progress.setVisibility(View.INVISIBLE);
                            viewHolderItem.download.setVisibility(View.VISIBLE);
                        }
                    }).execute(model);
                }
            });
            viewHolderItem.video_holder.setVisibility(model.isVideo() ? View.VISIBLE : View.INVISIBLE);
            Picasso.get().load(model.photo).into(viewHolderItem.image);
            viewHolderItem.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the remote video or photo address itself, not a local file, so no read
                    // grant is added here.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (model.isVideo())
                        intent.setDataAndType(Uri.parse(model.video),"video/mp4");
                    else
                        intent.setDataAndType(Uri.parse(model.photo),"image/*");
                    context.startActivity(intent);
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
                                    if (viewHolderItem.getAdapterPosition() != RecyclerView.NO_POSITION) {
                                        realm.beginTransaction();
                                        realm.where(CopyDB.class).equalTo("link", model.link).findAll().deleteAllFromRealm();
                                        realm.commitTransaction();
                                        models.remove(viewHolderItem.getAdapterPosition());
                                        notifyItemRemoved(viewHolderItem.getAdapterPosition());
                                        // Size 1 means only the header remains, so the placeholder
                                        // goes in at index 1.
                                        if (models.size() == 1) {
                                            models.add(new InstaModel(TypeCard.EMPTY));
                                            notifyItemInserted(1);
                                        }
                                    }
                                }
                            })
                            .show();
                    return true;
                }
            });

        }
    }

    @Override
    public long getItemId(int position) {
        // Position 0, the header, reports id 0; every other position falls back to the default
        // from RecyclerView.Adapter.
        if (position == 0)  return 0;
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Holder for the placeholder card; its height is set once here from sizeRV, so the card fills
     * the list below the header.
     */
    private class ViewHolderEmpty extends RecyclerView.ViewHolder {
        TextView title, text;
        ViewHolderEmpty(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            title.setTypeface(Utils.getBoldTypeface(itemView.getContext()));
            text = itemView.findViewById(R.id.text);
            text.setTypeface(Utils.getRegularTypeface(itemView.getContext()));

            // Full width. The height is the list height minus 140dp. For
            // example, if 140dp converts to 420 px, a 1920 px list gives a 1500 px card.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, (int) (sizeRV.y - Utils.convertDpToPixel(140, context))));
        }
    }

    /**
     * Holder for the header row with the link field, its clear button, the open-app and check
     * buttons, and the spinner shown while a check runs.
     */
    private class ViewHolderHeader extends RecyclerView.ViewHolder {
        EditText input;
        View openInsta, clearText;
        Button checkLink;
        ProgressBar progressBar;
        ViewHolderHeader(View itemView) {
            super(itemView);
            input = itemView.findViewById(R.id.input);
            openInsta = itemView.findViewById(R.id.openInsta);
            clearText = itemView.findViewById(R.id.clearText);
            checkLink = itemView.findViewById(R.id.checkLink);
            progressBar = itemView.findViewById(R.id.progressBar);
            // Tints the indeterminate spinner through a colour filter set on its drawable.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Holder for a post card; the donut progress is styled once here, and onBindViewHolder only
     * toggles it and sets its value.
     */
    private class ViewHolderItem extends RecyclerView.ViewHolder {
        DonutProgress progress;
        View download;
        ImageView video_holder, image;
        TextView by, type, date;
        ViewHolderItem(View itemView) {
            super(itemView);
            progress = itemView.findViewById(R.id.donut_progress);
            // A maximum of 100 means the values from onProgress are read on a 0 to 100 scale, with
            // the text inside the donut hidden.
            progress.setMax(100);
            progress.setShowText(false);
            progress.setUnfinishedStrokeWidth(Utils.convertDpToPixel(2, context));
            progress.setFinishedStrokeWidth(Utils.convertDpToPixel(2,  context));
            progress.setFinishedStrokeColor(Color.parseColor("#21DB6E"));
            progress.setUnfinishedStrokeColor(Color.parseColor("#F3F3F5"));
            download = itemView.findViewById(R.id.download);
            video_holder = itemView.findViewById(R.id.video_holder);
            image = itemView.findViewById(R.id.image);
            by = itemView.findViewById(R.id.by);
            by.setTypeface(Utils.getBoldTypeface(itemView.getContext()));
            type = itemView.findViewById(R.id.type);
            type.setTypeface(Utils.getRegularTypeface(itemView.getContext()));
            date = itemView.findViewById(R.id.date);
            date.setTypeface(Utils.getRegularTypeface(itemView.getContext()));
        }
    }

}
