/*
 * Extends the base screen with a view model made by the subclass's createViewModel. It is created
 * lazily through a ViewModelProvider factory on first access, and its observers are set up only
 * after the base onViewCreated has finished the view.
 */
package cz.mitabex.innosvet.fragment.base

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.factory.ViewModelFactory

abstract class BaseViewModelFragment<V : ViewModel?> : BaseFragment() {

	abstract fun createViewModel(): V
	open fun initViewModelState() = setObservers()
	open fun setObservers() = initObservers()
	open fun initObservers() {}

	/**
	 * Built on first access, so the provider keeps one instance per fragment across configuration
	 * changes.
	 */
	val viewModel: V by lazy {
		ViewModelProvider(this, ViewModelFactory { this.createViewModel() as ViewModel })
			.get(ViewModel::class.java) as V
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		initViewModelState()
	}
}
