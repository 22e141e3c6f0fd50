/*
 * Launches the playlist screen under Robolectric and prints a plain text picture of it: the
 * toolbar title, one numbered line per row, the control buttons and the time and track line. Rows
 * are bound straight through the adapter rather than taken from layout, so every row is printed,
 * even those off screen.
 */
package com.syneren.kalimosodo;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, with Robolectric as the Android host (see Host), and prints
 * what the playlist screen shows. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host.install();
        Audio481221 screen = Host.launch(null).get();
        StringBuilder out = new StringBuilder("\n");
        out.append("[").append(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()).append("]\n");
        RecyclerView list = screen.findViewById(R.id.recycler);
        RecyclerView.Adapter rows = list.getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            // A view holder is created and bound per row, so rows need no layout pass.
            RecyclerView.ViewHolder row = rows.createViewHolder(list, rows.getItemViewType(i));
            rows.bindViewHolder(row, i);
            out.append(i + 1).append(".").append(texts(row.itemView)).append("\n");
        }
        out.append(visible(screen, R.id.play) ? "[play]" : "").append(visible(screen, R.id.pause) ? "[pause]" : "")
                .append(" [prev] [next] [shuffle] [repeat]\n")
                .append(text(screen, R.id.time_current)).append(" ---- ").append(text(screen, R.id.time_total))
                .append("  ").append(text(screen, R.id.track_title)).append("\n");
        System.out.println(out);
    }

    /**
     * Collects the texts of a view tree in child order, each with a leading space. Views that are
     * neither a TextView nor a group add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return " " + ((TextView) view).getText();
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    private static String text(Audio481221 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean visible(Audio481221 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
