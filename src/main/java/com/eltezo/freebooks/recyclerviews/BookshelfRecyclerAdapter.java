/*
 * Binds a list of book files to shelf rows showing each base name and its upper-cased extension as
 * the type. The context must be the BookshelfActivity: a tap on a row calls its readBook, and a
 * tap on the bin calls its deleteBook, each with that row's file. updateList swaps in a new list
 * and redraws every row.
 */
package com.eltezo.freebooks.recyclerviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.eltezo.freebooks.BookshelfActivity;
import com.eltezo.freebooks.R;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Rows of the bookshelf: a tap opens the book, the bin deletes it, both through BookshelfActivity.
 */
public class BookshelfRecyclerAdapter extends RecyclerView.Adapter<BookshelfRecyclerAdapter.BookshelfViewHolder> {

    /**
     * Not final, because updateList replaces the whole list rather than editing it.
     */
    private List<File> books;
    private final Context context;

    public BookshelfRecyclerAdapter(List<File> books, Context context) {
        this.books = books;
        this.context = context;
    }

    public void updateList(List<File> books) {
        this.books = books;
        // Redraws every row, since the new list may differ anywhere, for instance after a search
        // or a delete.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BookshelfViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BookshelfViewHolder(LayoutInflater.from(context).inflate(R.layout.bookshelf_recyclerview_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BookshelfViewHolder holder, int position) {
        File book = books.get(position);
        holder.bookName.setText(FilenameUtils.getBaseName(book.getName()));
        // For "Emma.pdf" the row reads "Emma" and "PDF"; a name without a dot gets an empty type.
        holder.bookType.setText(FilenameUtils.getExtension(book.getName()).toUpperCase());
        holder.itemView.setOnClickListener(view -> ((BookshelfActivity) context).readBook(book));
        holder.deleteBook.setOnClickListener(view -> ((BookshelfActivity) context).deleteBook(book));
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    static class BookshelfViewHolder extends RecyclerView.ViewHolder {
        TextView bookName;
        TextView bookType;
        ImageView deleteBook;

        BookshelfViewHolder(View itemView) {
            super(itemView);
            bookName = itemView.findViewById(R.id.bookNameTv);
            bookType = itemView.findViewById(R.id.bookTypeTv);
            deleteBook = itemView.findViewById(R.id.deleteBookBtn);
        }
    }
}
