/*
 * Shows a list of names either as toggle buttons or as green "#name" tag labels, and tracks which
 * names are switched on. Names live in an ordered list that sets the count and positions. On/off
 * states live in a map keyed by name, so a state follows its name rather than a position. A tap
 * passes a limit check before the map changes and the state listener receives the names that are
 * now on; a long press makes its button the only one on. getView builds a fresh view on every
 * call, picking the kind from viewType.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.ColorableToggleButton;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.Utils;

public class LayoutToggleButtonsAdapter extends NonRecyclableAdapter {

    /**
     * Values for setViewType; getView dispatches on them.
     */
    public static final int VIEW_TYPE_TOGGLE_BUTTON = 0;
    public static final int VIEW_TYPE_TAGS_TEXT_VIEW = 1;

    // Colors
    private final int COLOR_GREEN;

    private final Context context;
    private final LayoutInflater inflater;

    private final List<String> toggleButtonNames = new ArrayList<>();
    /**
     * Maps each name to its state, and a missing name counts as off. A tap that switches off
     * removes the entry, while addDisabledToggleButtonNames stores false; both read as off.
     */
    private final HashMap<String, Boolean> buttonStates = new HashMap<>();

    /**
     * Passed to each button through setEnabledStateChanging when it is built, so a change affects
     * only views built afterwards.
     */
    private boolean enabled = true;
    /**
     * Integer.MAX_VALUE stands for no limit.
     */
    private int maxEnabledButtonsLimit = Integer.MAX_VALUE;
    private int viewType = VIEW_TYPE_TOGGLE_BUTTON;

    private OnToggleButtonsAdapterStateChangedListener onButtonAdapterItemClickListener;
    private OnCheckingMoreButtonsThanAvailableListener onCheckingMoreButtonsThanAvailableListener;

    public LayoutToggleButtonsAdapter(ViewGroup container) {
        super(container);
        context = container.getContext();

        inflater = LayoutInflater.from(container.getContext());
        COLOR_GREEN = context.getResources().getColor(R.color.green_idle);
    }

    public int getMaxEnabledButtonsLimit() {
        return maxEnabledButtonsLimit;
    }

    public void setMaxEnabledButtonsLimit(int maxEnabledButtonsLimit) {
        // Any negative value means unlimited, so -1 becomes Integer.MAX_VALUE. Zero is kept as is
        // and refuses every switch-on.
        if(maxEnabledButtonsLimit<0){
            this.maxEnabledButtonsLimit = Integer.MAX_VALUE;
        } else {
            this.maxEnabledButtonsLimit = maxEnabledButtonsLimit;
        }
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the internal list itself, so the caller's edits change the buttons directly.
     */
    public List<String> getButtonNames() {
        return toggleButtonNames;
    }

    public void setButtonNames(List<String> names) {
        this.toggleButtonNames.clear();
        if (!Utils.isCollectionEmpty(names)) {
            this.toggleButtonNames.addAll(names);
        }
    }

    /**
     * Appends without checking for duplicates; a repeated name would show as two buttons sharing
     * one map entry.
     */
    public void addButtonNames(List<String> names) {
        if (!Utils.isCollectionEmpty(names)) {
            this.toggleButtonNames.addAll(names);
        }
    }

    public void addButtonNames(String... names) {
        if (Utils.isArrayEmpty(names)) {
            return;
        }
        List<String> namesAsList = new ArrayList<>(Arrays.asList(names));
        addButtonNames(namesAsList);
    }

    /**
     * Order follows HashMap iteration, not button order, and names switched on without a matching
     * button are included too.
     */
    public List<String> getEnabledToggleButtonNames() {
        List<String> enabledButtonNames = new ArrayList<>();

        for (Map.Entry<String, Boolean> entry : buttonStates.entrySet()) {
            if (entry.getValue()) {
                enabledButtonNames.add(entry.getKey());
            }
        }
        return enabledButtonNames;
    }

    /**
     * Clears every state first, so names left out become off and a null or empty list switches
     * everything off.
     */
    public void setEnabledToggleButtonNames(List<String> names) {
        this.buttonStates.clear();
        if (!Utils.isCollectionEmpty(names)) {
            for (String name : names) {
                buttonStates.put(name, true);
            }
        }
    }

    /**
     * Adds on top of the existing states, with no limit check.
     */
    public void addEnabledToggleButtonNames(List<String> names) {
        if (!Utils.isCollectionEmpty(names)) {
            for (String name : names) {
                buttonStates.put(name, true);
            }
        }
    }

    public void addDisabledToggleButtonNames(List<String> names) {
        if (!Utils.isCollectionEmpty(names)) {
            for (String name : names) {
                buttonStates.put(name, false);
            }
        }
    }

    public void addEnabledToggleButtonNames(String... names) {
        if (Utils.isArrayEmpty(names)) {
            return;
        }
        List<String> namesAsList = new ArrayList<>(Arrays.asList(names));
        addEnabledToggleButtonNames(namesAsList);
    }

    public void addDisabledToggleButtonNames(String... names) {
        if (Utils.isArrayEmpty(names)) {
            return;
        }
        List<String> namesAsList = new ArrayList<>(Arrays.asList(names));
        addDisabledToggleButtonNames(namesAsList);
    }

    public void setOnButtonAdapterItemClickListener(OnToggleButtonsAdapterStateChangedListener listener) {
        this.onButtonAdapterItemClickListener = listener;
    }

    public void setOnCheckingMoreButtonsThanAvailableListener(OnCheckingMoreButtonsThanAvailableListener listener) {
        this.onCheckingMoreButtonsThanAvailableListener = listener;
    }

    @Override
    public int getCount() {
        return toggleButtonNames.size();
    }

    @Override
    public View getView(ViewGroup container, int position) {
        // Any other viewType value yields null.
        switch (viewType) {
            case VIEW_TYPE_TAGS_TEXT_VIEW:
                return getTagsTextView(container, position);
            case VIEW_TYPE_TOGGLE_BUTTON:
                return getToggleButtonView(container, position);
            default:
                return null;
        }
    }

    public View getTagsTextView(ViewGroup container, int position) {

        AdvancedTextView tagTextView = getTagStyleTextView();
        // For the name "Drinks" the label reads "#Drinks  ". Tag labels get no click handling.
        tagTextView.setText("#" + getItem(position) + "  ");

        return tagTextView;
    }

    public View getToggleButtonView(ViewGroup container, int position) {
        final View view = inflater.inflate(R.layout.catalog_item, container, false);
        final ColorableToggleButton catalogTB = (ColorableToggleButton) view.findViewById(R.id.tb_catalog);
        catalogTB.setEnabledStateChanging(enabled);
        catalogTB.setText(getItem(position));

        catalogTB.setTag(R.id.TAG_ID,position);

        // The button starts in the state read from the map, which is off when the name has no
        // entry.
        catalogTB.setEnabled(getButtonState(position));

        catalogTB.setOnStateChangedListener(new ColorableToggleButton.OnStateChangedListener() {
            @Override
            public void onStateChanged(boolean isEnabled) {
                // The count is read before this change is recorded. With a limit of 2 and two
                // names already on, 2 >= 2 refuses a third: the button is flipped back and the
                // limit listener is told instead.
                int currentlyEnabledButtons = getEnabledToggleButtonNames().size() ;
                if (isEnabled && (currentlyEnabledButtons >= maxEnabledButtonsLimit) ) {
                    catalogTB.changeState();
                    fireOnCheckingMoreButtonsThanAvailableListener();
                } else {
                    changeButtonState(position, isEnabled);
                    fireOnButtonAdapterItemClickListener();
                }
            }
        });

        catalogTB.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With a limit of zero a long press only reports the limit. Otherwise any limit of
                // one or more admits the single button it leaves on.
                if (maxEnabledButtonsLimit==0) {
                    fireOnCheckingMoreButtonsThanAvailableListener();
                } else {
                    // Clears every state, including names without a button, before switching this
                    // one on.
                    setEnabledToggleButtonNames(null);
                    changeButtonState(position, true);
                    fireOnButtonAdapterItemClickListener();
                    // Redraws all buttons, since the others still show their old states.
                    notifyDataSetChanged();
                }
                return true;
            }
        });

        return view;
    }

    @Override
    public String getItem(int position) {
        return toggleButtonNames.get(position);
    }

    private void changeButtonState(int position, boolean enable) {
        if (enable) {
            enableButton(position);
        } else {
            disableButton(position);
        }
    }

    private void enableButton(int position) {
        buttonStates.put(getItem(position), true);
    }

    private void disableButton(int position) {
        // Removes the entry rather than storing false; getButtonState treats both as off.
        buttonStates.remove(getItem(position));
    }

    private boolean getButtonState(int position) {
        Boolean state = buttonStates.get(getItem(position));
        // Guards the unboxing: a name with no entry reads as off instead of throwing.
        return (state == null) ? false : state;
    }

    private void fireOnButtonAdapterItemClickListener() {
        if (onButtonAdapterItemClickListener != null) {
            onButtonAdapterItemClickListener.onToggleButtonsAdapterStateChanged(getEnabledToggleButtonNames());
        }
    }

    private void fireOnCheckingMoreButtonsThanAvailableListener() {
        if (onCheckingMoreButtonsThanAvailableListener != null) {
            // Passes the configured limit, not the number of buttons that are on.
            onCheckingMoreButtonsThanAvailableListener.onCheckingMoreButtonsThanAvailable(maxEnabledButtonsLimit);
        }
    }

    /**
     * Tag labels are built in code with a fixed font, green color and text size rather than
     * inflated from a layout.
     */
    private AdvancedTextView getTagStyleTextView() {
        AdvancedTextView tagTextView = new AdvancedTextView(context);
        tagTextView.setFont("Roboto-Black.ttf");
        tagTextView.setTextColor(COLOR_GREEN);
        tagTextView.setTextSize(14f);
        return tagTextView;
    }


    public interface OnCheckingMoreButtonsThanAvailableListener {
        void onCheckingMoreButtonsThanAvailable(int buttonsCount);
    }

    public interface OnToggleButtonsAdapterStateChangedListener {
        void onToggleButtonsAdapterStateChanged(List<String> enabledToggleButtonNames);
    }
}
