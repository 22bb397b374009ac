/*
 * Lets the user browse storage for a folder or, when a nonzero filter is given, for a file, and
 * returns the chosen path through FileSelectedUpdateCallback. The current path lives in the tvPath
 * label and always ends in '/'. Each navigation step reads the label, builds the next path, writes
 * it back and reloads the list through getData. At the top level "/" the list holds the storage
 * roots from getAllExternalPath; below it, the list holds the directory's readable and writable
 * entries, sorted. setUpdateCallback must run before the view is created, because the filter
 * decides whether OK is shown and whether files are listed.
 */
package com.galvinix.dvbplayer;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DialogFileList extends DialogFragment {
    private static final String TAG = "DialogFileList";

    private ListView lvFileList = null;
    private ImageButton ibtnBack = null;
    private ImageButton ibtnOk = null;

    private TextView tvPath = null;
    /**
     * Backing list for the adapter; updateFileList swaps in the list that getData builds.
     */
    public List<String> file_list = new ArrayList<>();

    public interface FileSelectedUpdateCallback {
        void update(String path);
    }

    class FileListAdapter extends BaseAdapter {
        @Override
        public int getCount() { return file_list.size(); }

        @Override
        public String getItem(int position) {
            return file_list.get(position);
        }

        /**
         * Clears the current list, then adopts the given list object itself and redraws; getData
         * always passes a new list, so the clear never empties the new contents.
         */
        public void updateFileList(List<String> list) {
            file_list.clear();
            file_list = list;
            notifyDataSetChanged();
        }

        /**
         * Stores itself as the row view's tag, so getView can recover it when the row is reused.
         */
        class ViewHolder {
            TextView text_idx;
            TextView text_name;

            ViewHolder(View view) {
                text_idx = view.findViewById(R.id.file_idx);
                text_name = view.findViewById(R.id.file_name);
                view.setTag(this);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if(convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_file, null);
                vh = new ViewHolder(convertView);
            }
            vh = (ViewHolder) convertView.getTag();

            String name = getItem(position);
            vh.text_name.setText(name);
            return convertView;
        }
    }

    FileListAdapter flAdapter = null;
    /**
     * Storage roots listed at the top level; reloaded by getAllExternalPath each time the view is
     * built.
     */
    public List<String> root_list = new ArrayList<>();
    /**
     * Top-level marker, set to "/" in onCreateView and compared with the label text to detect the
     * root.
     */
    public String root_path = null;
    /**
     * 0 picks folders: only directories are listed and OK returns the current folder. Any other
     * value also lists files, and tapping a file returns it.
     */
    private int filterType = 0;

    private FileSelectedUpdateCallback updateCallback;

    /**
     * Both values are read in onCreateView, so set them before the dialog is shown.
     */
    public void setUpdateCallback(int filter, FileSelectedUpdateCallback callback) {
        this.filterType = filter;
        this.updateCallback = callback;
    }

    public DialogFileList() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_file, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside taps do not close the dialog, so a choice is returned only through OK or a file
        // tap.
        getDialog().setCanceledOnTouchOutside(false);

        lvFileList = view.findViewById(R.id.idFileList);
        ibtnBack = view.findViewById(R.id.idFileListBack);
        ibtnOk = view.findViewById(R.id.idFileListOk);

        tvPath = view.findViewById(R.id.idFileListPath);
        file_list.clear();

        flAdapter = new FileListAdapter();

        lvFileList.setAdapter(flAdapter);

        lvFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String current_path = tvPath.getText().toString();
                String file_name = flAdapter.getItem(position);
                String path = null;
                // At the top level the tapped name is already an absolute storage path, e.g.
                // "/mnt/usb" becomes "/mnt/usb/"; below it, the name is appended to the current
                // path.
                if(current_path.equals(root_path)) {
                    path = file_name + "/";
                } else {
                    // With a file filter, tapping a regular file closes the dialog and returns its
                    // full path with no trailing '/'; directories fall through to navigation.
                    if (filterType != 0) {
                        path = current_path + file_name;
                        File f = new File(path);
                        if (f.exists() && f.isFile()) {
                            dismiss();
                            if (updateCallback != null) {
                                updateCallback.update(path);
                            }
                            return;
                        }
                    }
                    path = current_path + file_name + "/";
                }
                tvPath.setText(path);
                flAdapter.updateFileList(getData(path));

            }
        });

        ibtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = tvPath.getText().toString();
                // Strips the trailing '/'. If the result is a storage root, this goes back to the
                // top-level list instead of the root's real parent: "/mnt/usb/movies/" goes to
                // "/mnt/usb/", and "/mnt/usb/" goes to "/".
                if(path.equals(root_path)) {
                    return;
                } else {
                    path = path.substring(0, path.length() - 1);
                    if(root_list.contains(path)) {
                        tvPath.setText(root_path);
                        flAdapter.updateFileList(getData(root_path));
                        return;
                    }
                    File f = new File(path);
                    path = f.getParentFile().getPath() + "/";
                    tvPath.setText(path);
                    flAdapter.updateFileList(getData(path));
                }
            }
        });

        ibtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = tvPath.getText().toString();
                // At the top level OK returns null instead of "/"; otherwise it returns the folder
                // path with its trailing '/'. The dialog is dismissed before the callback runs.
                if (path.equals(root_path)) {
                    path = null;
                }
                dismiss();
                if (updateCallback != null) {
                    updateCallback.update(path);
                }
            }
        });

        // In file mode OK is hidden, because the choice is made by tapping a file.
        if (filterType != 0) {
            ibtnOk.setVisibility(View.INVISIBLE);
        }

        // root_path must be set before getData runs, since getData compares against it to return
        // the roots.
        root_path = "/";
        root_list = getAllExternalPath();

        tvPath.setText(root_path);

        flAdapter.updateFileList(getData(root_path));

        // On TV, focus goes to the list so arrow keys can move through it straight away.
        if(DVBApp.app.isTV) {
            lvFileList.requestFocus();
        }
        return view;
    }

    /**
     * At the top level this returns a copy of root_list. Otherwise it lists the directory and
     * returns an empty list when listFiles gives null. Entries must be both readable and writable,
     * so read-only folders are hidden. Sorting uses String.compareTo, so upper case comes first,
     * e.g. "Zoo" before "apple".
     */
    private List<String> getData(String root) {
        List<String> list = new ArrayList<>();
        if(root.equals(root_path)) {
            list.addAll(root_list);
        } else {
            File dir = new File(root);

            File[] file_list = dir.listFiles();
            if (file_list == null) {
                return list;
            }
            if (file_list.length > 0) {
                for (File f : file_list) {
                    if ((filterType != 0 || f.isDirectory()) && f.canRead() && f.canWrite()) {
                        list.add(f.getName());
                    }
                }
            }
        }
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        return list;
    }

    /**
     * Starts with the primary external storage if it is mounted, then runs the shell "mount"
     * command and parses its output line by line. Lines containing any of the system keywords are
     * skipped. Of the rest, only fat, fuse, ntfs or sdcardfs lines are used. The mount point is
     * the second space-separated field, or the third when the second is "on": "/dev/block/sda1 on
     * /mnt/usb type vfat" gives "/mnt/usb". Points under /storage/emulated are dropped, and the
     * others are added once each, and only if they contain sd, usb or /storage/.
     */
    public List<String> getAllExternalPath() {
        List<String> list = new ArrayList<>();
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            //手机存储卡
            list.add(Environment.getExternalStorageDirectory().getPath());
        }

        Process proc = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            proc = runtime.exec("mount");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            String line;
            BufferedReader br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                Log.w(TAG, line);
                if (line.contains("proc") || line.contains("tmpfs") || line.contains("media") || line.contains("asec")
                        || line.contains("secure") || line.contains("system") || line.contains("cache") || line.contains("sys")
                        || line.contains("data") || line.contains("shell") || line.contains("root") || line.contains("acct")
                        || line.contains("misc") || line.contains("obb")) {
                    continue;
                }
                if (line.contains("fat") || line.contains("fuse")|| line.contains("ntfs") || line.contains("texfat")|| line.contains("sdcardfs")) {
                    String columns[] = line.split(" ");
                    if (columns != null && columns.length > 1) {
                        int path_idx = 1;
                        String tmp = columns[1].toLowerCase(Locale.getDefault());
                        if (tmp.equals("on") && columns.length > 2) {
                            path_idx = 2;
                            tmp = columns[2].toLowerCase();
                        }
                        if (tmp.contains("/storage/emulated")) {
                            continue;
                        }
                        if (!list.contains(columns[path_idx])
                                && (tmp.contains("sd") || tmp.contains("usb") || tmp.contains("/storage/"))) {
                            list.add(columns[path_idx]);
                        }
                    }
                }
            }
            // Only the reader is closed here; the process is destroyed in finally whether parsing
            // finished or threw, and a failure keeps the roots found so far.
            isr.close();
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            if (proc != null)
                proc.destroy();
        }
        return list;
    }
}
