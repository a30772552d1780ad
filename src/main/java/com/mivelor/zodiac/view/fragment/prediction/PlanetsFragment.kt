/*
 * Gives PredictionFragment the planets category and the page it inflates from fragment_prediction,
 * a layout that every topic page shares.
 */
package com.mivelor.zodiac.view.fragment.prediction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.model.TopicCategory
import com.mivelor.zodiac.R

/**
 * Prediction page of the planets topic. PredictionActivity sets its period before it is shown, and
 * PredictionFragment binds the text, date, icon and polls on resume.
 */
class PlanetsFragment : PredictionFragment() {

    private var root: View? = null

    override val category = TopicCategory.PLANETS

    override fun getPageView(): View? = root

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // With attachToRoot false the container only supplies layout params and the fragment
        // manager attaches the view, so getPageView stays null until this runs.
        root = inflater.inflate(R.layout.fragment_prediction, container, false)
        return root!!
    }
}
