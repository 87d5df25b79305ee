/*
 * Provides a RelativeLayout that is also an ItemVisibleListener, holding an EventListenerList and
 * two flags that all three constructors reset to the same initial state.
 */
package GUI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import garriRel.Events.EventListenerList;
import garriRel.Events.ItemVisibleEvent;
import garriRel.Events.Listeners.ItemVisibleListener;

public class RelativeLayoutVisibleListener extends RelativeLayout implements ItemVisibleListener {
    /**
     * Created empty by each constructor.
     */
    protected EventListenerList avanzamentoList;
    /**
     * Both flags start false in every constructor and are not changed in this class.
     */
    protected boolean loaded;

    protected boolean preloaded;

    public RelativeLayoutVisibleListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.avanzamentoList = new EventListenerList();
        this.loaded = false;
        this.preloaded = false;
    }

    public RelativeLayoutVisibleListener(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.avanzamentoList = new EventListenerList();
        this.loaded = false;
        this.preloaded = false;
    }

    public RelativeLayoutVisibleListener(Context context) {
        super(context);
        this.avanzamentoList = new EventListenerList();
        this.loaded = false;
        this.preloaded = false;
    }

    /**
     * The callback body is empty, so visibility events leave this layout unchanged.
     */
    @Override
    public void visibilityStateChanged(ItemVisibleEvent event) {

    }


}
