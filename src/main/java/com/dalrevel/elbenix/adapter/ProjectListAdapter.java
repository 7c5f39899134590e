/*
 * Binds ProjectItem entries to RecyclerView rows. Each row is sized by the screen's
 * width-to-height ratio and shows the project name and a cover image, taken from the project's
 * folder or else from a default drawable. Thumbnail taps, and the delete, rename and
 * view-last-video choices in the row menu, go to the hosting context, which must be an Activity
 * implementing ProjectActionListener. Delete and rename callbacks also receive this adapter, so
 * the listener can call removeItemAt or updateItemAt afterwards.
 */
package com.dalrevel.elbenix.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.BitmapUtils;
import com.dalrevel.elbenix.util.Constants;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuPopup;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.data.ProjectItem;

/* Adapter for project items. */
public class ProjectListAdapter extends RecyclerView.Adapter<ProjectListAdapter.ProjectViewHolder>  {
    private List<ProjectItem> projects = Collections.emptyList();
    private Context mContext;
    private LayoutInflater inflater;

    public ProjectListAdapter(final Context context, List<ProjectItem> projectItems) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.projects = projectItems;
    }

    /**
     * Drops the references to the context, inflater and list. projects is null afterwards, so the
     * adapter must not be counted or bound again.
     */
    public void disposeProjectListAdapter(){
        try {
            mContext = null;
            inflater = null;
            projects = null;
        } catch(Exception ex){}
    }

    @Override
    public ProjectListAdapter.ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try{
            View view = inflater.inflate(R.layout.w1, parent, false);
            return new ProjectListAdapter.ProjectViewHolder(view);
        } catch(Exception ex){
            ErrorLogger.logException("ProjectListAdapter - onCreateViewHolder", ex, true, true, true);
            return null;
        }
    }

    @Override
    public void onBindViewHolder(final ProjectViewHolder holder, int position) {
        try {
            final ProjectItem item = projects.get(position);
            // index is rewritten on every bind and is later passed to the delete and rename
            // callbacks as the item's position.
            item.index = position;
            // Sizing errors are caught separately, so the name, cover and click handlers still
            // bind.
            try {
                WindowManager wm = ((Activity) mContext).getWindowManager();
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                int mHeight =  533;
                float ratio = (float)width / (float)height;
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemLayout.getLayoutParams();
                // On a 1080 by 1920 portrait screen the ratio is 0.5625; if toPixels(533) gave
                // 1066, the row would be (int)(1066 * 0.5625) = 599 pixels tall.
                int pixels = (int) (BitmapUtils.toPixels(mContext, mHeight) * ratio);
                params.height = pixels;
                if(pixels > 0) {
                    holder.itemLayout.setLayoutParams(params);
                }
            } catch(Exception ex){
                ErrorLogger.logException("ProjectListAdapter - onBindViewHolder - item height", ex, true, true, true);
            }
            holder.nameText.setText(item.name);

            // Cover path is <movies dir>/<id>/.cover_images/project.jpg; for project 7 that is
            // .../7/.cover_images/project.jpg.
            File projectCoverFile = new File(Constants.getMoviesDirectory(mContext) + File.separator + item.id + File.separator + ".cover_images" + File.separator + "project.jpg");
            // An existing cover file is decoded by an asynchronous task from its absolute path;
            // otherwise the default drawable is shown.
            if(projectCoverFile.exists()){
                new BitmapUtils.ProjectImageLoadTask(holder.thumbnail).execute(projectCoverFile.getAbsolutePath());
            } else {
                // The default drawable is set from a Runnable posted to a Handler on the binding
                // thread, so it takes effect on a later pass of that thread's message loop rather
                // than during this bind.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Do operations with image view
                        holder.thumbnail.setImageResource(R.drawable.b8);
                    }
                });
            }

            // The thumbnail and the menu button both carry the item in their tags, and the click
            // handlers read it from there, so recycled rows report the item last bound.
            holder.thumbnail.setTag(item);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProjectItem item = (ProjectItem) view.getTag();
                    ((ProjectActionListener) mContext).onEditProject(item);
                }
            });
            holder.menuButton.setTag(item);
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The builder is told not to open on anchor clicks, so each click of the
                    // button builds a fresh popup from the menu resource and shows it explicitly.
                    final DroppyMenuPopup droppyMenu = new DroppyMenuPopup.Builder(mContext, holder.menuButton).fromMenu(R.menu.e).triggerOnAnchorClick(false).setOnClick(new DroppyClickCallbackInterface() {
                        @Override
                        public void call(View view, int menuId) {
                            ProjectItem item = (ProjectItem) holder.menuButton.getTag();
                            // The chosen menu id picks one listener callback; delete and rename
                            // also receive the item's bound index and this adapter, and any other
                            // id does nothing.
                            if (menuId == R.id.h0) {
                                ((ProjectActionListener) mContext).onDeleteProject(item, item.index, ProjectListAdapter.this);
                            } else if (menuId == R.id.y0) {
                                ((ProjectActionListener) mContext).onRenameProject(item, item.index, ProjectListAdapter.this);
                            } else if (menuId == R.id.H0) {
                                ((ProjectActionListener) mContext).onViewLastVideo(item);
                            }
                        }
                    }).build();
                    droppyMenu.show();
                }
            });

        } catch(Exception ex){
            ErrorLogger.logException("ProjectListAdapter - onBindViewHolder", ex, true, true, true);
        }
    }

    @Override
    public int getItemCount() {
        return projects.size();
    }

    /**
     * Removing an item shifts the later ones up, so the whole remaining range is then marked
     * changed and each row is rebound with a fresh item.index. For example, deleting position 2 of
     * 5 leaves 4 items, and the item that was at 3 is rebound with index 2.
     */
    public void removeItemAt(int position) {
        projects.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(0, projects.size());
    }

    /**
     * Renames the item in place and rebinds only that row so its name text refreshes.
     */
    public void updateItemAt(int position, String name){
        projects.get(position).name = name;
        notifyItemChanged(position);
    }

    /**
     * Finds the row layout, name text, thumbnail and menu button once per inflated row.
     */
    static class ProjectViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemLayout;
        TextView nameText;
        ImageView thumbnail;
        Button menuButton;
        public ProjectViewHolder(View itemView) {
            super(itemView);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.g7);
            nameText = (TextView) itemView.findViewById(R.id.u7);
            thumbnail = (ImageView) itemView.findViewById(R.id.s7);
            menuButton = (Button) itemView.findViewById(R.id.t7);
        }
    }

    /**
     * Implemented by the hosting context; the cast happens when a thumbnail or menu entry is
     * clicked.
     */
    public interface ProjectActionListener{
        void onDeleteProject(ProjectItem item, int index, final ProjectListAdapter projectListAdapter);
        void onRenameProject(ProjectItem item, int index, final ProjectListAdapter projectListAdapter);
        void onViewLastVideo(ProjectItem item);
        void onEditProject(ProjectItem item);
    }
}
