package com.jallanix.sail.benchmark
