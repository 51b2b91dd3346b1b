/*
 * Binds InvFile items to list rows that show each file's base name, two fields split out of that
 * name, its last-modified time and a selection icon. Rows are inflated once and reused, with their
 * child views cached in a holder kept in the row tag. The icon reads both the ListView's checked
 * state and the count from the hosting FilesListActivity, so the adapter's context must be that
 * activity.
 */
package com.talronor.inwentaryzacja;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FilesListViewAdapter extends ArrayAdapter<InvFile> {

    private Context context;
    private int layoutResourceId;
    private ListView listView;
    private ArrayList<InvFile> data = new ArrayList<InvFile>();

    public FilesListViewAdapter(Context context, int layoutResourceId, ArrayList<InvFile> data, ListView lst) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.listView = lst;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        RecordHolder holder = null;

        // Only a missing recycled view causes inflation; otherwise the cached holder is taken back
        // from the tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new RecordHolder();
            holder.fileName = row.findViewById(R.id.ux_files_list_rowList_FileName);
            holder.MagID = row.findViewById(R.id.ux_files_list_rowList_MagID);
            holder.UsrID = row.findViewById(R.id.ux_files_list_rowList_UsrID);
            holder.TSMod = row.findViewById(R.id.ux_files_list_rowList_TSMod);
            if (convertView!=null) {
                if (listView.isItemChecked(position))
                    holder.image.setImageResource(R.drawable.ic_check);
                else
                    holder.image = row.findViewById(R.id.ux_files_list_rowList_image);
            }
            else
                holder.image = row.findViewById(R.id.ux_files_list_rowList_image);
            row.setTag(holder);
        }
        else {
            holder = (RecordHolder) row.getTag();
        }

        InvFile invFile = data.get(position);
        // IO strips the text after the last dot, e.g. "a_M1_U2_d_t.txt" gives "a_M1_U2_d_t".
        String CurrFileName = new IO(context).get_file_name_without_extension(invFile.file.getName());
        holder.fileName.setText(CurrFileName);
        String[] splitFName = CurrFileName.split("_");
        String CurrMagID = ""; String CurrUsrID = "";
        // Only a name with exactly five "_" parts fills these, e.g. "a_M1_U2_d_t" shows "M1" and
        // "U2"; any other count leaves both blank.
        if (splitFName.length==5) {
            CurrMagID = splitFName[1];
            CurrUsrID = splitFName[2];
        }

        Date fileDT = new Date(invFile.file.lastModified());
        // Formatted in the device's default time zone, e.g. "2020-01-31 14:05".
        String strDT = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(fileDT);

        holder.MagID.setText(CurrMagID);
        holder.UsrID.setText(CurrUsrID);
        holder.TSMod.setText(strDT);
        // A checked row shows ic_check. Unchecked rows show ic_check_out while CountSelected is
        // above zero, otherwise ic_file, so icons change only when rows are bound again.
        if (listView.isItemChecked(position))
            holder.image.setImageResource(R.drawable.ic_check);
        else {
            int SCount = ((FilesListActivity)context).CountSelected();
            if (SCount>0)
                holder.image.setImageResource(R.drawable.ic_check_out);
            else
                holder.image.setImageResource(R.drawable.ic_file);
        }

        return row;

    }

    /**
     * Caches one row's child views so reused rows skip findViewById.
     */
    static class RecordHolder {
        TextView fileName;
        TextView MagID;
        TextView UsrID;
        TextView TSMod;
        ImageView image;
    }
}
