package com.example.ble_demo.model

// ============================================================
// Enums and Supporting Data Classes
// ============================================================
enum class UsbVoltage { V5_0, V9_0, V12_0 }
