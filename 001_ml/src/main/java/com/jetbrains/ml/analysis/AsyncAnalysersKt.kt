package com.jetbrains.ml.analysis
