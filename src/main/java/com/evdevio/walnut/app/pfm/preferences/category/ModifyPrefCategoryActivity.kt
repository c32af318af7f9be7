package com.evdevio.walnut.app.pfm.preferences.category

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.repository.CreditCategoryRepository
import com.evdevio.walnut.app.repository.DebitCategoryRepository

/**
 * Adds a category: a spend category, or with "SpendCategory" false a credit category (counted as
 * income). A name that some category already has is refused.
 */
class ModifyPrefCategoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_pref_category)
        val isSpendCategory = intent.getBooleanExtra("SpendCategory", true)
        val name = findViewById<EditText>(R.id.etCategoryName)
        findViewById<Button>(R.id.btnSaveCategory).setOnClickListener {
            val categoryName = name.text.toString().trim()
            if (categoryName.isEmpty()) return@setOnClickListener
            val existing = if (isSpendCategory) DebitCategoryRepository.getInstance().loadAllDebitCategories(this).values
                else CreditCategoryRepository.loadAllCreditCategories(this).values
            if (existing.any { it.categoryName.equals(categoryName, ignoreCase = true) }) {
                Toast.makeText(this, R.string.category_already_exist, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (isSpendCategory) {
                DebitCategoryRepository.getInstance().addNewDebitCategoryToPref(this, 0, categoryName)
            } else {
                CreditCategoryRepository.addNewCreditCategoryToPref(0, this, categoryName, true)
            }
            finish()
        }
    }
}
