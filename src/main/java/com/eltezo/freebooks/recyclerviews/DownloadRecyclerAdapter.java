/*
 * Binds Fetch download records to rows and picks each row's main button by the download's status.
 * Every click goes to the Downloads activity, which the context must be, so the adapter holds no
 * download logic of its own. updateList swaps in a new list and redraws all rows.
 */
package com.eltezo.freebooks.recyclerviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.eltezo.freebooks.Downloads;
import com.eltezo.freebooks.R;
import com.tonyodev.fetch2.Download;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Rows of the Downloads screen: name, progress and status, one action that fits the status, and
 * delete (file too) or remove (list only); every action goes through the Downloads activity.
 */
public class DownloadRecyclerAdapter extends RecyclerView.Adapter<DownloadRecyclerAdapter.DownloadViewHolder> {

    private List<Download> downloads;
    private final Context context;

    public DownloadRecyclerAdapter(List<Download> downloads, Context context) {
        this.downloads = downloads;
        this.context = context;
    }

    public void updateList(List<Download> downloads) {
        this.downloads = downloads;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DownloadViewHolder(LayoutInflater.from(context).inflate(R.layout.download_recyclerview_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
        Download download = downloads.get(position);
        Downloads activity = (Downloads) context;
        // The path from Fetch is shown without its folders or extension, so a path ending in
        // "Emma.pdf" shows "Emma".
        holder.name.setText(FilenameUtils.getBaseName(download.getFile()));
        // A negative progress is clamped to zero, so the bar starts empty instead of receiving a
        // negative value.
        holder.progress.setProgress(Math.max(download.getProgress(), 0));
        // The status text is the enum constant name as it is, such as COMPLETED or PAUSED.
        holder.status.setText(download.getStatus().name());
        // Listeners are set on every bind because rows are recycled; a row reused for another
        // download must not keep the previous download's action.
        switch (download.getStatus()) {
            case COMPLETED:
                holder.action.setText("Open");
                // Opening hands the finished file to the activity's reader.
                holder.action.setOnClickListener(view -> activity.readBook(new File(download.getFile())));
                break;
            case DOWNLOADING:
            // A queued download can be paused before it starts, so it shares the Pause action with
            // a running one.
            case QUEUED:
                holder.action.setText("Pause");
                holder.action.setOnClickListener(view -> activity.pauseDownload(download));
                break;
            case PAUSED:
                holder.action.setText("Resume");
                holder.action.setOnClickListener(view -> activity.resumeDownload(download));
                break;
            // Every other status, such as a failed or cancelled download, offers Retry.
            default:
                holder.action.setText("Retry");
                holder.action.setOnClickListener(view -> activity.retryDownload(download));
        }
        // Delete and remove are bound whatever the status, so even a running download can be
        // dropped from its row.
        holder.delete.setOnClickListener(view -> activity.deleteDownload(download));
        holder.remove.setOnClickListener(view -> activity.removeDownload(download));
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    static class DownloadViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView status;
        ProgressBar progress;
        Button action;
        Button delete;
        Button remove;

        DownloadViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.downloadNameTv);
            status = itemView.findViewById(R.id.downloadStatusTv);
            progress = itemView.findViewById(R.id.downloadProgressBar);
            action = itemView.findViewById(R.id.downloadActionBtn);
            delete = itemView.findViewById(R.id.downloadDeleteBtn);
            remove = itemView.findViewById(R.id.downloadRemoveBtn);
        }
    }
}
