package com.alnolix.lar.bc.database.dao
