/*
 * Shows a list of sections, each row with a thumbnail, a label and a checkbox, above a Cancel/Ok
 * button row. The caller supplies the section JSON array and a parallel list of Booleans. The
 * checkboxes write into that list, and selectAll and deselectAll rewrite it and refresh the rows.
 * Neither button does anything until setAlertDialog installs their handlers. Ok then closes the
 * dialog, gathers the ticked sections in their original order and hands them, with the edition, to
 * the delegate.
 */
package GUI;

import BrilaRen.Edizione;

import GarleNo.VNPDatabaseCenter;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.Utils.IDUtils;
import garriRel.Utils.UnitUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import team.vc.liberoedicola.VNPApplication;

public class SectionsToDownloadChooser extends RelativeLayout {
    private AlertDialog alertDialog;
    private JSONArray sectionsToDownload;
    /**
     * Holds one flag per section, at the same index as sectionsToDownload. The constructor stores
     * the caller's list reference, so ticks made here are visible to the caller through that same
     * list.
     */
    private ArrayList<Boolean> sectionsChecked;
    private ListView list;
    private Button buttonOk;
    private Button buttonCancel;
    private SectionsToDownloadChooserDelegate delegate;
    /**
     * Set through setEdition and passed unchanged to the delegate on Ok, so it is null if
     * setEdition was never called.
     */
    private Edizione edition;
    public void setEdition(Edizione edition) {
        this.edition = edition;
    }

    /**
     * sections and sectionsChecked must line up. getView reads sectionsChecked.get(i) for every
     * row index below sections.length(), so a shorter flag list throws IndexOutOfBoundsException
     * when that row is drawn.
     */
    public SectionsToDownloadChooser(Context context, final JSONArray sections, ArrayList<Boolean> sectionsChecked, SectionsToDownloadChooserDelegate delegate) {
        super(context);
        this.sectionsToDownload = sections;
        this.sectionsChecked = sectionsChecked;
        this.delegate = delegate;

        this.buttonCancel = new Button(context);
        this.buttonCancel.setText(VNPDatabaseCenter.getInstance().getSetting("strBtAnnulla").toString());
        LinearLayout buttonsContainer = new LinearLayout(context);
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons have weight .5, so they split the row width equally.
        buttonsContainer.addView(buttonCancel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, .5f));

        this.buttonOk = new Button(context);
        this.buttonOk.setText(VNPDatabaseCenter.getInstance().getSetting("strBtOk").toString());
        buttonsContainer.addView(buttonOk, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, .5f));

        // The button row gets a generated id so the list can later be placed ABOVE it. It is added
        // first and pinned to the parent's bottom.
        buttonsContainer.setId(IDUtils.getNewID());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        this.addView(buttonsContainer, layoutParams);


        this.list = new ListView(context);
        this.list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // The adapter reads the captured sections parameter, which is the same array
                // stored in sectionsToDownload.
                return sections.length();
            }

            @Override
            public Object getItem(int i) {
                try {
                    // Returns null when entry i is not a JSON object.
                    return sections.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            public long getItemId(int i) {
                // A row's id is simply its position.
                return i;
            }

            @Override
            public View getView(final int i, View convertView, ViewGroup viewGroup) {
                ImageThumb<?> thumb;
                CheckBox check;
                TextView name;

                // New rows build container, then layout (tag LAYOUT), then thumb, check and name.
                // Recycled rows find those children again by the same tags, so the tags in both
                // branches must stay identical.
                if(convertView == null){
                    RelativeLayout container = new RelativeLayout(context);

                    RelativeLayout layout = new RelativeLayout(context);
                    layout.setTag("LAYOUT");

                    thumb = new ImageThumb<ImageThumb<?>>(context, null, true);
                    thumb.setId(IDUtils.getNewID());
                    thumb.setTag("IMAGE");

                    // The thumb is 60x100 dp on the left and the checkbox 50x100 dp on the right.
                    // The name fills the gap through LEFT_OF/RIGHT_OF, which depend on the ids
                    // generated for thumb and check.
                    LayoutParams thumbParams = new LayoutParams(UnitUtils.dpToPX(60), UnitUtils.dpToPX(100));
                    thumbParams.addRule(ALIGN_PARENT_LEFT);
                    layout.addView(thumb, thumbParams);


                    check = new CheckBox(context);
                    LayoutParams checkParams = new LayoutParams(UnitUtils.dpToPX(50), UnitUtils.dpToPX(100));
                    checkParams.addRule(ALIGN_PARENT_RIGHT);
                    check.setGravity(Gravity.CENTER_VERTICAL);
                    check.setId(IDUtils.getNewID());
                    check.setTag("CHECK");
                    check.setEnabled(true);
                    layout.addView(check, checkParams);

                    name = new TextView(context);
                    name.setId(IDUtils.getNewID());
                    name.setTag("NAME");
                    name.setTypeface(VNPApplication.getInstance().getFont());
                    name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    name.setGravity(Gravity.CENTER);
                    LayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT, UnitUtils.dpToPX(100));
                    nameParams.addRule(LEFT_OF, check.getId());
                    nameParams.addRule(RIGHT_OF, thumb.getId());
                    layout.addView(name, nameParams);

                    // Every row's inner layout gets the same fixed id, taken from the string's
                    // hash code.
                    layout.setId("CONTAINER".hashCode());

                    container.addView(layout);

                    convertView = container;
                    Log.d("VIEW -->", "CREATE");
                }else{
                    RelativeLayout layout = (RelativeLayout) convertView.findViewWithTag("LAYOUT");
                    thumb = (ImageThumb<?>) layout.findViewWithTag("IMAGE");
                    check = (CheckBox) layout.findViewWithTag("CHECK");
                    name = (TextView) layout.findViewWithTag("NAME");
                    Log.d("VIEW -->", "UPDATE");
                }

                try {
                    // The thumbnail URL comes from a template setting: $1 becomes the section's
                    // date, $2 its name and $3 the literal "1". For example, template "a/$1/$2/$3"
                    // with date "d" and name "N" gives "a/d/N/1".
                    String url = ((String) VNPDatabaseCenter.getInstance().getSetting("imgPaginaSpecifica")).replace("$1", sections.getJSONObject(i).getString("date")).replace("$2", sections.getJSONObject(i).getString("name")).replace("$3", "1");
                    thumb.setUrl(url);
                    thumb.load();
                    name.setText(sections.getJSONObject(i).getString("value"));
                    // The listener must be replaced before setChecked below. A recycled checkbox
                    // still carries the previous row's listener, and setChecked would fire it and
                    // overwrite that other row's flag.
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            if(isChecked)
                                SectionsToDownloadChooser.this.sectionsChecked.set(i, true);
                            else
                                SectionsToDownloadChooser.this.sectionsChecked.set(i, false);
                        }
                    });
                    // Restores the tick from the flag list, so a recycled checkbox shows this
                    // row's state rather than the old row's.
                    check.setChecked(SectionsToDownloadChooser.this.sectionsChecked.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return convertView;
            }
        });
        LayoutParams listLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listLayoutParams.addRule(ABOVE, buttonsContainer.getId());
        this.addView(this.list, listLayoutParams);

    }

    /**
     * Sets every flag, then notifyDataSetChanged makes the visible rows rebind, and each checkbox
     * picks up the new value at setChecked.
     */
    public void selectAll(){
        for(int i = 0; i < sectionsChecked.size(); i++){
            sectionsChecked.set(i, true);
        }
        ((BaseAdapter)this.list.getAdapter()).notifyDataSetChanged();
    }

    public void deselectAll(){
        for(int i = 0; i < sectionsChecked.size(); i++){
            sectionsChecked.set(i, false);
        }
        ((BaseAdapter)this.list.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Receives the outcome of Ok: the edition and the sections that were ticked.
     */
    public interface SectionsToDownloadChooserDelegate{
        public void onCompletedSelection(Edizione edition, JSONArray sections);
    }

    /**
     * Must be called before the dialog is shown, because both button handlers are attached here.
     * Each handler cancels the given dialog first.
     */
    public void setAlertDialog(final AlertDialog alertDialog){
        this.alertDialog = alertDialog;

        this.buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        this.buttonOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();

                // Builds a fresh array of the flagged sections in index order. For example, flags
                // [true, false, true] yield sections 0 and 2. If nothing is ticked, the array is
                // empty. An index that does not resolve to a JSON object is skipped after printing
                // the stack trace.
                JSONArray selectedSections = new JSONArray();
                for(int i = 0; i < SectionsToDownloadChooser.this.sectionsChecked.size(); i++){
                    if(SectionsToDownloadChooser.this.sectionsChecked.get(i)){
                        try {
                            selectedSections.put(SectionsToDownloadChooser.this.sectionsToDownload.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // edition may be null here if setEdition was never called.
                SectionsToDownloadChooser.this.delegate.onCompletedSelection(edition, selectedSections);
            }
        });
    }

    /**
     * Returns the dialog given to setAlertDialog, or null before that call.
     */
    public AlertDialog getAlertDialog(){
        return this.alertDialog;
    }
}
