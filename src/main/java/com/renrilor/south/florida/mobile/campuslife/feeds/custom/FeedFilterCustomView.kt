/*
 * Shows one feed as a titled switch over two columns of source checkboxes and turns the user's
 * picks back into JSON. bindFeed stores the title and the saved sources, creates a checkbox per
 * source, pre-checks saved ones, and only then attaches the switch listener. Toggling the switch
 * shows or hides both columns and checks or unchecks every box. getJson reads the boxes back and
 * nests the checked ones under the title, so bindFeed must run before getJson.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds.custom

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import org.json.JSONArray
import org.json.JSONObject
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint
import com.renrilor.south.florida.mobile.campuslife.directory.R
import com.renrilor.south.florida.mobile.campuslife.directory.bindings.PublicFeedFilterBinding
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedSource
import com.renrilor.south.florida.mobile.campuslife.viewutil.setVisible

class FeedFilterCustomView @JvmOverloads constructor(
    context: Context, 
    attrs: AttributeSet? = null, 
    defStyleAttr: Int = 0
): ConstraintLayout(context, attrs, defStyleAttr){
    
    /**
     * Set by bindFeed and used as the single key of the object getJson returns; reading it before
     * bindFeed throws UninitializedPropertyAccessException.
     */
    private lateinit var mainKey: String
    /**
     * createCheckBox reads this, so it must be set before any checkbox is created.
     */
    private lateinit var savedSources: List<FeedSource.SingleFeed>
    
    private val binding = PublicFeedFilterBinding.inflate(LayoutInflater.from(context), this, true)

//====================================================================================================
// Lifecycle
//====================================================================================================

    init {
        ThemeTint.tintSwitch(binding.feedMainSwitch)
    }

//====================================================================================================
// Logic / Data binding
//====================================================================================================
    
    private fun createCheckBox(source: FeedSource.SingleFeed): CheckBox {
        val checkbox = LayoutInflater.from(context)
            .inflate(R.layout.feed_filter_checkbox, this, false) as CheckBox
        
        ThemeTint.tintCheckBox(checkbox)
        
        checkbox.apply {
            // The tag carries the source so buildSourceJson can later read its url and category; a
            // box whose tag is not a SingleFeed is left out of the JSON.
            tag = source
            text = source.name
            // A box is pre-checked and the columns shown when any saved source has the same name;
            // the url is not compared.
            for (sourceInList in savedSources) {
                if (sourceInList.name == source.name) {
                    isChecked = true
                    updateBoxVisibility(true)
                }
            }
        }
        
        return checkbox
    }
    
    private fun buildSourceJson(checkbox: CheckBox): JSONObject? {
        val source = checkbox.tag
        if (source !is FeedSource.SingleFeed) return null
    
        val json = JSONObject()
        // Only checked boxes reach here through addIfChecked, so enabled is true in everything
        // getJson emits.
        json.put("enabled", checkbox.isChecked)
        json.put("name", checkbox.text)
        json.put("url", source.url)
        json.put("label", source.eventCategory)
        return json
    }
    
    private fun addIfChecked(checkbox: CheckBox, jsonArray: JSONArray) {
        if (!checkbox.isChecked) return
        val json = buildSourceJson(checkbox) ?: return
        jsonArray.put(json)
    }
    
    private fun addCheckBoxes(urls: List<FeedSource.SingleFeed>) {
        for (index in urls.indices) {
            val checkbox = createCheckBox(urls[index])
            // Even indices fill the first column and odd ones the second: five sources put indices
            // 0, 2 and 4 in box1Layout and 1 and 3 in box2Layout.
            val layout = if (index % 2 == 0) binding.box1Layout else binding.box2Layout
            layout.addView(checkbox)
        }
    }
    
    private fun setAllChecked(checked: Boolean) {
        // Each child is cast to CheckBox, so a child of any other type in either column throws
        // ClassCastException here, as in anyChecked and getJson.
        binding.box1Layout.children.forEach {
            val check = it as CheckBox
            check.isChecked = checked
        }
        binding.box2Layout.children.forEach {
            val check = it as CheckBox
            check.isChecked = checked
        }
    }

//====================================================================================================
// View methods
//====================================================================================================
    
    private fun setupListeners() {
        binding.feedMainSwitch.setOnCheckedChangeListener { _, isChecked ->
            updateBoxVisibility(isChecked)
            setAllChecked(isChecked)
        }
    }
    
    private fun updateBoxVisibility(visible: Boolean) {
        binding.box1Layout.setVisible(visible)
        binding.box2Layout.setVisible(visible)
    }
    
    private fun anyChecked(): Boolean {
        var anyChecked = false
        binding.box1Layout.children.forEach {
            val check = it as CheckBox
            if (check.isChecked) anyChecked = true
        }
        binding.box2Layout.children.forEach {
            val check = it as CheckBox
            if (check.isChecked) anyChecked = true
        }
        return anyChecked
    }
    
//====================================================================================================
// External interface
//====================================================================================================
    
    fun bindFeed(title: String?, urls: List<FeedSource.SingleFeed>, savedSources: List<FeedSource.SingleFeed>): View {
        // A null title throws here, before any view is touched.
        this.mainKey = title!!
        this.savedSources = savedSources
        
        binding.feedMainTitle.text = title
        binding.feedMainSwitch.tag = title
        
        addCheckBoxes(urls)
        // The switch is turned on before setupListeners attaches its listener, so restoring saved
        // state does not run setAllChecked(true) and select every source.
        if (anyChecked()) {
            binding.feedMainSwitch.isChecked = true
        }
        setupListeners()
        
        return this
    }
    
    /**
     * Returns a JSON description of this feed, or null if nothing is selected
     */
    fun getJson(): JSONObject? {
        val jsonArray = JSONArray()
    
        // All of box1 is read before box2, so sources A, B, C, D (A and C in the first column)
        // come out as A, C, B, D.
        for (checkbox in binding.box1Layout.children) {
            val feedCheckbox = checkbox as CheckBox
            addIfChecked(feedCheckbox, jsonArray)
        }
        for (checkbox in binding.box2Layout.children) {
            val feedCheckbox = checkbox as CheckBox
            addIfChecked(feedCheckbox, jsonArray)
        }
    
        // With checked sources under the title Sports this gives {"Sports": [...]}; with none
        // checked the result is null, not an empty array.
        if (jsonArray.length() > 0) {
            return JSONObject().apply {
                put(mainKey, jsonArray)
            }
        }
        return null
    }
}

/** The child views in order, as androidx.core.view.children (core-ktx, not on the class path) gives them. */
private val android.view.ViewGroup.children: Sequence<View>
    get() = (0 until childCount).asSequence().map { getChildAt(it) }
