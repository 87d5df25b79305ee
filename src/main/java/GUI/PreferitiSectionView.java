/*
 * Builds a RelativeLayout section with a title, a divider line, three delete-related buttons, an
 * empty-state panel and a horizontal carousel fed by a ThumbableAdapter, and reports user actions
 * to a PreferitiSectionViewDelegate. Callers set the descriptions, the empty image URL and the
 * adapter first, then call init, which reads colours, strings, flags and button images from
 * VNPDatabaseCenter settings and ContentCenter. The view registers itself as the adapter's
 * delegate, so adapter changes come back through onThumbableAdapterChanged, which swaps the
 * carousel and the empty panel. Delete mode is a shared visibility state of the open, exit and
 * delete-by-filters buttons plus the adapter's delete flag, toggled by openDeleteMode and
 * exitFromDeleteMode.
 */
package GUI;

import Configs.DeviceInfo;

import BrilaRen.Testata;
import BrilaRen.Thumbable;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.IDUtils;
import garriRel.Utils.UnitUtils;

import java.util.List;

import team.vc.liberoedicola.VNPApplication;

/**
 * Implements ThumbableAdapterDelegate so the adapter can report per-item delete presses and
 * content changes back to this view.
 */
public class PreferitiSectionView extends RelativeLayout implements ThumbableAdapter.ThumbableAdapterDelegate {
    /**
     * Callbacks to the owner; each call passes this view as the controller and is skipped when no
     * delegate is set.
     */
    public interface PreferitiSectionViewDelegate {
        void onItemClicked (PreferitiSectionView controller, Thumbable aThumbable);
        void onDeleteItemClicked (PreferitiSectionView controller, Thumbable aThumbable);
        void onDeleteByFiltersClicked (PreferitiSectionView controller);
    }

    /**
     * May stay null; every use below is guarded by a null check.
     */
    private PreferitiSectionViewDelegate preferitiSectionViewDelegate;


    /**
     * These three texts are read once by init, so changing them afterwards does not update the
     * views already built.
     */
    private String titleLabelDescription;
    private String emptyLabelDescription;
    private String emptyImageUrl;

    /**
     * fontSize is the title size in dip (buttons use fontSize minus 4 or 6); topMargin is applied
     * in pixels to the title, carousel and empty panel; carousel and empty panel are thumbHeight +
     * 50 px tall, e.g. 250 px for a thumbHeight of 200.
     */
    private int topMargin, fontSize, thumbHeight;

    private RelativeLayout emptyContainer;
    private TextView emptyLabel;
    private ImageView emptyImage;
    private HorizontalListView carousel;
    private ThumbableAdapter carouselAdapter;
    private LinearLayout openDeleteMode;
    private TextView openDeleteModeTextView;
    private LinearLayout exitFromDeleteMode;
    private TextView exitFromDeleteModeTextView;
    private LinearLayout deleteByFilters;
    private TextView deleteByFiltersTextView;
    /**
     * Set by onDeleteButtonClicked and cleared by the next carousel item click, so a delete press
     * does not also open the item.
     */
    private boolean deleteButtonPressed = false;

    public PreferitiSectionView(Context context, int topMargin, int fontSize, int thumbHeight) {
        super(context);
        this.fontSize = fontSize;
        this.thumbHeight = thumbHeight;
        this.topMargin = topMargin;
    }

    /* GETTER & SETTER */

    public void setPreferitiSectionViewDelegate(PreferitiSectionViewDelegate delegate) {
        this.preferitiSectionViewDelegate = delegate;
    }

    public String getTitleLabelDescription() {
        return titleLabelDescription;
    }

    public void setTitleLabelDescription(String titleLabelDescription) {
        this.titleLabelDescription = titleLabelDescription;
    }

    public String getEmptyLabelDescription() {
        return emptyLabelDescription;
    }

    public void setEmptyLabelDescription(String emptyLabelDescription) {
        this.emptyLabelDescription = emptyLabelDescription;
    }

    public String getEmptyImageUrl() {
        return emptyImageUrl;
    }

    public void setEmptyImageUrl(String emptyImageUrl) {
        this.emptyImageUrl = emptyImageUrl;
    }

    /**
     * Must be set before init, which attaches it to the carousel and makes this view its delegate.
     */
    public void setCarouselAdapter(ThumbableAdapter carouselAdapter) {
        this.carouselAdapter = carouselAdapter;
    }


    /**
     * Crea le viste della sezione dei preferiti.
     **/
    public void init () {
        // Ottieni un istanza del gestore della configurazione
        VNPDatabaseCenter c = VNPDatabaseCenter.getInstance();

        // Riga 1 tabella: contiene il titolo di questa tabella
        TextView titleLabel = new TextView(getContext());
        // IDs from IDUtils let the RelativeLayout rules below refer to siblings, such as placing
        // the line BELOW the title.
        titleLabel.setId(IDUtils.getNewID());
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        titleLabel.setTypeface(VNPApplication.getInstance().getFont());
        titleLabel.setText(titleLabelDescription);
        // Colour settings carry a 0x prefix; replacing it with '#' turns 0xFF336699 into #FF336699
        // before ColorUtil.parseColor.
        titleLabel.setTextColor(ColorUtil.parseColor(c.getSetting("foregroundColorEtichetta").toString().replaceAll("0x", "#")));
        titleLabel.setBackgroundColor(ColorUtil.parseColor(c.getSetting("backgroundColorEtichetta").toString().replaceAll("0x", "#")));
        RelativeLayout.LayoutParams titleLabelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleLabelParams.addRule(RelativeLayout.ALIGN_TOP, -1);
        titleLabelParams.topMargin = topMargin;
        addView(titleLabel, titleLabelParams);

        // Riga dopo riquadro: contiene una riga
        View tableLine = new View(getContext());
        tableLine.setId(IDUtils.getNewID());
        tableLine.setBackgroundColor(ColorUtil.parseColor(c.getSetting("backgroundColorLines").toString().replaceAll("0x", "#")));
        // A height of 1 px makes a thin divider inset by 10 dp on each side; the buttons sit ABOVE
        // it while the carousel and empty panel sit BELOW it.
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                1);
        lineParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lineParams.leftMargin = UnitUtils.dpToPX(10);
        lineParams.rightMargin = UnitUtils.dpToPX(10);
        lineParams.addRule (RelativeLayout.BELOW, titleLabel.getId());
        addView(tableLine, lineParams);

        // Bottone cancella
        openDeleteMode = new LinearLayout(getContext());
        // The button image comes from ContentCenter using the URL in the preferitiOpenDeleteMode
        // setting, cached; a null result selects the text fallback below.
        ContentRequest openDeleteModeRequest = new ContentRequest();
        openDeleteModeRequest.url = (String) c.getSetting("preferitiOpenDeleteMode");
        openDeleteModeRequest.mime = MIME.IMAGE;
        openDeleteModeRequest.cache = ContentRequest.CacheStates.CACHE;
        Bitmap openDeleteModeBitmap = (Bitmap) ContentCenter.getInstance().newRequest(openDeleteModeRequest);
        openDeleteMode.setId(IDUtils.getNewID());
        if (openDeleteModeBitmap == null) { // Non c'e' l'immagine, crea il bottone come label
            openDeleteModeTextView = new TextView(getContext());
            openDeleteModeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            openDeleteModeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize-6);
            openDeleteModeTextView.setTypeface(VNPApplication.getInstance().getFont());
            openDeleteModeTextView.setText(" " + c.getSetting("strDeleteModeOpen", "Cancella").toString() + " ");
            openDeleteModeTextView.setTextColor(ColorUtil.parseColor(c.getSetting("foregroundColorDeleteModeClose").toString().replaceAll("0x", "#")));
            openDeleteModeTextView.setBackgroundColor(ColorUtil.parseColor(c.getSetting("backgroundColorDeleteModeClose").toString().replaceAll("0x", "#")));
            openDeleteMode.addView(openDeleteModeTextView);
        } else {
            ImageView deleteImage = new ImageView(getContext());
            deleteImage.setImageBitmap(openDeleteModeBitmap);
            // Image buttons are a fixed 30 x 30 dp picture inside a LinearLayout that is itself
            // 100 dp wide.
            openDeleteMode.addView(deleteImage, new ViewGroup.LayoutParams(UnitUtils.dpToPX(30), UnitUtils.dpToPX(30)));
        }
        // Calcola i parametri della label
        RelativeLayout.LayoutParams openDeleteModeParams = new RelativeLayout.LayoutParams(
                UnitUtils.dpToPX(100),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        openDeleteModeParams.addRule(RelativeLayout.ALIGN_LEFT);
        openDeleteModeParams.addRule(RelativeLayout.ABOVE, tableLine.getId());
        openDeleteModeParams.leftMargin=UnitUtils.dpToPX(10);
        // Aggiunta view
        if (
                !Boolean.parseBoolean(c.getSetting("showAlwaysDeleteImageOnThumb", "false").toString()) &&
                Boolean.parseBoolean(c.getSetting("showDeleteButton", "true").toString())
          )
            addView(openDeleteMode, openDeleteModeParams);
        // Clicks are passed through the activity's runOnUiThread so the delete-mode switch runs on
        // the UI thread.
        openDeleteMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalGetter.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openDeleteMode();
                    }
                });
            }
        });

        /* Bottone: per uscire dalla modalita' di cancellazione */
        exitFromDeleteMode = new LinearLayout(getContext());
        exitFromDeleteMode.setId(IDUtils.getNewID());
        ContentRequest exitDeleteModeRequest = new ContentRequest();
        exitDeleteModeRequest.url = (String) c.getSetting("preferitiExitDeleteMode");
        exitDeleteModeRequest.mime = MIME.IMAGE;
        exitDeleteModeRequest.cache = ContentRequest.CacheStates.CACHE;
        Bitmap exitDeleteModeBitmap = (Bitmap) ContentCenter.getInstance().newRequest(exitDeleteModeRequest);
        if (exitDeleteModeBitmap == null) { // Non c'e' l'immagine, crea il bottone come label
            exitFromDeleteModeTextView = new TextView(getContext());
            exitFromDeleteModeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            exitFromDeleteModeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize-4);
            exitFromDeleteModeTextView.setTypeface(VNPApplication.getInstance().getFont());
            exitFromDeleteModeTextView.setText(" " + c.getSetting("strDeleteModeClose").toString() + " ");
            exitFromDeleteModeTextView.setTextColor(ColorUtil.parseColor(c.getSetting("foregroundColorDeleteModeClose").toString().replaceAll("0x", "#")));
            exitFromDeleteModeTextView.setBackgroundColor(ColorUtil.parseColor(c.getSetting("backgroundColorDeleteModeClose").toString().replaceAll("0x", "#")));
            exitFromDeleteMode.addView(exitFromDeleteModeTextView);
        } else {
            ImageView bitmapImage = new ImageView(getContext());
            bitmapImage.setImageBitmap(exitDeleteModeBitmap);
            exitFromDeleteMode.addView(bitmapImage, new ViewGroup.LayoutParams(UnitUtils.dpToPX(30), UnitUtils.dpToPX(30)));
        }
        // Calcola i parametri della label
        RelativeLayout.LayoutParams exitDeleteModeParams = new RelativeLayout.LayoutParams(
                UnitUtils.dpToPX(100),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        exitDeleteModeParams.addRule(RelativeLayout.ALIGN_LEFT);
        exitDeleteModeParams.addRule(RelativeLayout.ABOVE, tableLine.getId());
        exitDeleteModeParams.leftMargin=UnitUtils.dpToPX(10);
        // The exit button starts hidden; it shares the open button's slot, and the delete-mode
        // methods keep at most one of the two visible.
        exitFromDeleteMode.setVisibility(View.GONE);
        // Aggiunta view
        addView(exitFromDeleteMode, exitDeleteModeParams);
        exitFromDeleteMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalGetter.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        exitFromDeleteMode();
                    }
                });
            }
        });

        /* Bottone per cancellare per filtri */
        deleteByFilters = new LinearLayout(getContext());
        deleteByFilters.setId(IDUtils.getNewID());
        RelativeLayout.LayoutParams deleteByFiltersParams;
        ContentRequest deleteByFiltersRequest = new ContentRequest();
        deleteByFiltersRequest.url = (String) c.getSetting("preferitiDeleteOptions");
        deleteByFiltersRequest.mime = MIME.IMAGE;
        deleteByFiltersRequest.cache = ContentRequest.CacheStates.CACHE;
        Bitmap deleteByFiltersBitmap = (Bitmap) ContentCenter.getInstance().newRequest(deleteByFiltersRequest);
        // Without an image the button is 100 dp wide; with an image its params wrap the 30 dp
        // picture instead.
        if (deleteByFiltersBitmap == null) {
            deleteByFiltersTextView = new TextView(getContext());
            deleteByFiltersTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            deleteByFiltersTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize-6);
            deleteByFiltersTextView.setTypeface(VNPApplication.getInstance().getFont());
            deleteByFiltersTextView.setText(" " + c.getSetting("strDeleteByFiltersButton", "DELETE BY FILTERS").toString() + " ");
            // The delete-mode close colour settings are passed as fallback values for the
            // filter-specific colour keys.
            deleteByFiltersTextView.setTextColor(ColorUtil.parseColor(c.getSetting("foregroundColorDeleteByFilters",
                    c.getSetting("foregroundColorDeleteModeClose").toString()).toString().replaceAll("0x", "#")));
            deleteByFiltersTextView.setBackgroundColor(ColorUtil.parseColor(c.getSetting("backgroundColorDeleteByFilters",
                    c.getSetting("backgroundColorDeleteModeClose").toString()).toString().replaceAll("0x", "#")));
            deleteByFilters.addView(deleteByFiltersTextView);

            deleteByFiltersParams = new RelativeLayout.LayoutParams(
                    UnitUtils.dpToPX(100),
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        } else {
            ImageView bitmapImage = new ImageView(getContext());
            bitmapImage.setImageBitmap(deleteByFiltersBitmap);
            deleteByFilters.addView(bitmapImage, new ViewGroup.LayoutParams(UnitUtils.dpToPX(30), UnitUtils.dpToPX(30)));

            deleteByFiltersParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        // Calcola i parametri della label
        deleteByFiltersParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        deleteByFiltersParams.addRule(RelativeLayout.ABOVE, tableLine.getId());
        deleteByFiltersParams.rightMargin=UnitUtils.dpToPX(10);
        // Aggiunta view
        deleteByFilters.setVisibility(View.GONE);
        if (
            Boolean.parseBoolean(c.getSetting("showAlwaysDeleteImageOnThumb", "false").toString()) &&
            Boolean.parseBoolean(c.getSetting("showDeleteByFiltersButton", "true").toString())
           )
            deleteByFilters.setVisibility(View.VISIBLE);
        addView(deleteByFilters, deleteByFiltersParams);
        // Unlike the open and exit buttons, this one changes no state itself and only forwards the
        // click to the delegate.
        deleteByFilters.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferitiSectionViewDelegate != null)
                    preferitiSectionViewDelegate.onDeleteByFiltersClicked(PreferitiSectionView.this);
            }
        });


        // Riga "not yet downloaded"
        emptyContainer = new RelativeLayout(getContext());
        emptyLabel = new TextView(getContext());
        emptyLabel.setId(IDUtils.getNewID());
        // The size is the fontSizeEmptyStates setting plus 6, converted by
        // DeviceInfo.convertPixelsToDp and applied as dip; a setting of 14 gives 20 before
        // conversion, and a non-numeric setting makes Float.parseFloat throw.
        emptyLabel.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                DeviceInfo.convertPixelsToDp(Float.parseFloat(c.getSetting("fontSizeEmptyStates").toString()) + 6)
        );
        emptyLabel.setTypeface(VNPApplication.getInstance().getFont());
        // The description is parsed as HTML, so markup in it formats the displayed text.
        emptyLabel.setText(Html.fromHtml(emptyLabelDescription));
        emptyLabel.setTextColor(ColorUtil.parseColor(c.getSetting("foregroundColorEmptyStates").toString().replaceAll("0x", "#")));
        emptyLabel.setSingleLine(false);
        emptyLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams emptyLabelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        emptyLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Tablets get wider margins: 40 dp top and 50 dp sides, versus 15 dp and 20 dp on phones.
        if (DeviceInfo.isTablet()) {
            emptyLabelParams.topMargin = UnitUtils.dpToPX(40);
            emptyLabelParams.leftMargin = UnitUtils.dpToPX(50);
            emptyLabelParams.rightMargin = UnitUtils.dpToPX(50);
        } else {
            emptyLabelParams.topMargin = UnitUtils.dpToPX(15);
            emptyLabelParams.leftMargin = UnitUtils.dpToPX(20);
            emptyLabelParams.rightMargin = UnitUtils.dpToPX(20);
        }
        emptyContainer.addView(emptyLabel, emptyLabelParams);
        // Immagine
        emptyImage = new ImageView(getContext());
        emptyImage.setId(IDUtils.getNewID());
        ContentRequest emptyImageRequest = new ContentRequest();
        // Reads emptyImageUrl, which must be set before init; the cached bitmap is assigned to the
        // image with centre-crop scaling.
        emptyImageRequest.url = emptyImageUrl;
        emptyImageRequest.mime = MIME.IMAGE;
        emptyImageRequest.cache = ContentRequest.CacheStates.CACHE;
        Bitmap imageBitmap = (Bitmap) ContentCenter.getInstance().newRequest(emptyImageRequest);
        emptyImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        emptyImage.setImageBitmap(imageBitmap);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageParams.addRule(RelativeLayout.BELOW, emptyLabel.getId());
        emptyContainer.addView(emptyImage, imageParams);
        // Aggiungi al relative layout
        RelativeLayout.LayoutParams emptyContainerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                thumbHeight + 50);
        // Same height, margin and anchor as the carousel, so the two overlap and
        // onThumbableAdapterChanged shows only one of them.
        emptyContainerParams.topMargin = topMargin;
        emptyContainerParams.addRule(RelativeLayout.BELOW, tableLine.getId());
        addView(emptyContainer, emptyContainerParams);

        // Carousel
        carousel = new HorizontalListView (getContext());
        // Requires carouselAdapter to be set beforehand; setThumbableAdapterDelegate below also
        // dereferences it.
        carousel.setAdapter(carouselAdapter);
        carousel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (preferitiSectionViewDelegate != null) {
                    // A click right after a delete press is swallowed and the flag reset, so each
                    // delete press blocks one item click; otherwise the clicked position indexes
                    // the adapter to find the Thumbable.
                    if (!deleteButtonPressed)
                        preferitiSectionViewDelegate.onItemClicked(PreferitiSectionView.this, (Thumbable) carouselAdapter.getItem(position));
                    deleteButtonPressed = false;
                }
            }
        });
        // A long press enters delete mode; the returned value tells the list whether the long
        // click was consumed, and it is false when showAlwaysDeleteImageOnThumb is true.
        carousel.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return openDeleteMode();
            }
        });
        carousel.setId(IDUtils.getNewID());
        // Registering here lets the adapter call onDeleteButtonClicked and
        // onThumbableAdapterChanged on this view.
        carouselAdapter.setThumbableAdapterDelegate(this);
        RelativeLayout.LayoutParams carouselParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                thumbHeight + 50);
        carouselParams.topMargin = topMargin;
        carouselParams.addRule(RelativeLayout.BELOW, tableLine.getId());
        // The carousel is added last, and the refresh call that follows sets the initial
        // visibility from the adapter's item count.
        addView(carousel, carouselParams);

        // Refresh
        onThumbableAdapterChanged();
    }

    /**
     * Restores the open button and hides the exit and filter buttons; the adapter's delete flag is
     * cleared only when showAlwaysDeleteImageOnThumb is false. Needs the views created by init.
     */
    public void exitFromDeleteMode() {
        openDeleteMode.setVisibility(View.VISIBLE);
        exitFromDeleteMode.setVisibility(View.GONE);
        deleteByFilters.setVisibility(View.GONE);
        if (!Boolean.parseBoolean(VNPDatabaseCenter.getInstance().getSetting("showAlwaysDeleteImageOnThumb", "false").toString()))
            carouselAdapter.setDeleteModeActive(false);
    }

    /**
     * Returns false without changes when thumbnails always show delete images; otherwise shows the
     * exit button, optionally the filter button, switches the adapter to delete mode and returns
     * true.
     */
    public boolean openDeleteMode () {
        if (
                Boolean.parseBoolean(VNPDatabaseCenter.getInstance().getSetting("showAlwaysDeleteImageOnThumb", "false").toString())
           ) {
            return false;
        }

        // The filter label depends on how many Testata have downloaded editions: more than one
        // gives the filters text, zero or one gives the delete-all text; only the text fallback
        // has a label to change.
        List<Testata> testate = VNPDatabaseCenter.getInstance().getTestateOfDownloadedEditions();
        if (deleteByFiltersTextView != null) {
            if (testate.size() > 1)
                deleteByFiltersTextView.setText(VNPDatabaseCenter.getInstance().getSetting("strDeleteByFiltersButton", "DELETE BY FILTERS").toString());
            else
                deleteByFiltersTextView.setText(VNPDatabaseCenter.getInstance().getSetting("strDeleteAllItems", "DELETE ALL").toString());
        }

        openDeleteMode.setVisibility(View.GONE);
        exitFromDeleteMode.setVisibility(View.VISIBLE);
        // The filter button appears only when showDeleteByFiltersButton is true.
        if (
                Boolean.parseBoolean(VNPDatabaseCenter.getInstance().getSetting("showDeleteByFiltersButton", "false").toString())
           )
            deleteByFilters.setVisibility(View.VISIBLE);

        carouselAdapter.setDeleteModeActive(true);

        return true;
    }


    /**
     * Invocato dall'adapter quando il bottone di cancellazione di un elemento viene cliccato.
     * @param row L'elemento che causa l'avvenimento.
     */
    @Override
    public void onDeleteButtonClicked(Thumbable row) {
        // The flag is set before the delegate call so that an item click reported for the same tap
        // is ignored by the carousel listener.
        deleteButtonPressed = true;
        if (this.preferitiSectionViewDelegate != null)
            this.preferitiSectionViewDelegate.onDeleteItemClicked(this, row);
    }





    /**
     * Called at the end of init and by the adapter, and needs every view created in init. With no
     * items the empty panel replaces the carousel and delete mode is left; exitFromDeleteMode
     * re-shows the open button, so the open button is hidden again afterwards.
     */
    @Override
    public void onThumbableAdapterChanged() {
        if (carouselAdapter.getCount() == 0) {
            emptyContainer.setVisibility(View.VISIBLE);
            carousel.setVisibility(View.GONE);
            exitFromDeleteMode();
            openDeleteMode.setVisibility(View.GONE);
        } else {
            emptyContainer.setVisibility(View.GONE);
            carousel.setVisibility(View.VISIBLE);
            // In delete mode the exit button holds this slot.
            openDeleteMode.setVisibility(exitFromDeleteMode.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

            // With delete images always shown, the filter button stays visible while there are
            // items; its label counts the Testata from getTestateOfPreferiti, so two or more give
            // the filters text and fewer give the delete-all text.
            if (
                    Boolean.parseBoolean(VNPDatabaseCenter.getInstance().getSetting("showAlwaysDeleteImageOnThumb", "false").toString()) &&
                    Boolean.parseBoolean(VNPDatabaseCenter.getInstance().getSetting("showDeleteByFiltersButton", "false").toString())
               ) {
                deleteByFilters.setVisibility(View.VISIBLE);
                List<Testata> testate = VNPDatabaseCenter.getInstance().getTestateOfPreferiti();
                // La label esiste solo se il bottone non usa un'immagine
                if (deleteByFiltersTextView != null) {
                    if (testate.size() > 1)
                        deleteByFiltersTextView.setText(VNPDatabaseCenter.getInstance().getSetting("strDeleteByFiltersButton", "DELETE BY FILTERS").toString());
                    else
                        deleteByFiltersTextView.setText(VNPDatabaseCenter.getInstance().getSetting("strDeleteAllItems", "DELETE ALL").toString());
                }

            }
        }
    }
}
