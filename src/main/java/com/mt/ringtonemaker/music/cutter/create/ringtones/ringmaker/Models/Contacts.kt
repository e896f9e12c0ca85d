package com.mt.ringtonemaker.music.cutter.create.ringtones.ringmaker.Models

// One row of the contacts list: display name, contact id and photo id, as read from the provider
class Contacts(val mName: String?, val mContactId: String?, val mPhotoId: Int)
