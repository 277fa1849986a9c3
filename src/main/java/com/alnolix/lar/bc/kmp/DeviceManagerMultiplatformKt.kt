package com.alnolix.lar.bc.kmp
