package com.example.ble_demo
