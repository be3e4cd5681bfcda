package com.braroto.tovinapp.model

import com.braroto.tovinapp.device.model.WorkRecordModel
import io.realm.Realm
import io.realm.RealmConfiguration

object MainRealm {
    var realm: Realm = Realm.getInstance(RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build())

    private var workRecordPrimaryKey: Long

    init {
        val results = realm.where(WorkRecordModel::class.java).findAll()
        // Numbering continues after the highest stored key, so the first key handed out is 1 when
        // none exist.
        workRecordPrimaryKey = if (results.isEmpty()) 0 else results.maxOf { it.primaryKey }
    }

    fun getNextWorkRecordPrimaryKey(): Long {
        workRecordPrimaryKey += 1
        return workRecordPrimaryKey
    }
}
