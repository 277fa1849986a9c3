package com.alnolix.lar.bc.rua
